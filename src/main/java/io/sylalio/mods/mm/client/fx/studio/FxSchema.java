/*
 * Holds fixed tables that describe each config card's fields. EFFECT lists the globals card, and
 * LAYERS maps each layer kind to its list, filled once in the static initializer in insertion
 * order. For each layer kind, build wraps a basic array and an extended array with shared name,
 * off and skip fields. Small factory helpers fill the eleven Field components with per-kind
 * values. rawKeys flattens any field list into alternating key and default strings, one pair per
 * distinct key.
 */
package io.sylalio.mods.mm.client.fx.studio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field definitions for the parameters on the studio's config cards (globals
 * and layers). Each field carries a key, a widget kind and a default.
 * Multi-value defaults list their parts comma-separated, so
 * {@code "#ffffff, #ffffff"} is a two-part color.
 *
 * Fields flagged {@code more} belong to the cards' extended set; the rest
 * form the default view. Every layer card also carries a {@code skip} field;
 * globals omit it.
 */
final class FxSchema {

    /**
     * Eight widget kinds. Only NUMBER (via part) and COLOR (via colorPart) are ever built as parts
     * here; every other helper sets part -1 and count 1, so a PAIR field is still one whole-value
     * field with a single min, max and step.
     */
    enum Kind { TOGGLE, NUMBER, PAIR, COLOR, TEXTURE, CHOICE, TEXT, ANCHOR }

    /**
     * @param part       which part of a multi-part value ({@code key=a,b})
     *                   this field owns, or -1 for scalar / whole-value
     * @param count      the key's total part count (1 for scalars)
     * @param min/max    NUMBER slider range
     * @param step       slider increment
     * @param invert     marks the field's value as inverted
     */
    record Field(String key, Kind kind, int part, int count, String def,
                 double min, double max, double step, List<String> options,
                 boolean more, boolean invert) {

        /**
         * Returns a copy with more set to true and every other component unchanged; the record is
         * immutable, so the receiver stays in the default view. Calling it on a field already
         * flagged more yields an equal field, which lets build pass its whole extended array
         * through it without checking.
         */
        Field asMore() {
            return new Field(key, kind, part, count, def, min, max, step, options, true, invert);
        }
    }

    /** Globals card fields. */
    static final List<Field> EFFECT = List.of(
            num("rise", "2.4", 0.1, 10, 0.1),
            num("fall", "3.6", 0.1, 10, 0.1),
            num("hold", "1.25", 0, 10, 0.05),
            num("view_distance", "96", 16, 256, 4),
            num("seed", "0", 0, 9999, 1).asMore());

    /** Layer kind -> fields, in the order the layer's card shows them. */
    static final Map<String, List<Field>> LAYERS = new LinkedHashMap<>();

    static {
        // stream
        LAYERS.put("stream", build(
                new Field[]{tex(), color("#ffffff"),
                        pair("alpha", "0.925", 0, 1, 0.01),
                        num("radius", "0.085", 0.01, 0.4, 0.005),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{anchor("from", "drips"), anchor("to", "floor"),
                        num("gravity", "9.81", 1, 30, 0.1),
                        num("start_speed", "0.55", 0.05, 5, 0.05),
                        num("sway", "0.02", 0, 0.2, 0.005),
                        num("bulge", "0.22", 0, 1, 0.01),
                        num("flare", "0.55", 0, 2, 0.01),
                        toggle("breakup", true),
                        num("breakup_start", "2.2", 0, 12, 0.1),
                        num("breakup_length", "3.6", 0, 12, 0.1),
                        num("gaps", "0.1", 0, 0.5, 0.01),
                        num("noise", "1", 0, 1, 0.01),
                        num("trickle", "0.2", 0, 1, 0.01),
                        num("texture_speed", "0.109375", -1, 1, 0.01),
                        num("texture_width", "0.25", 0.05, 1, 0.01),
                        toggle("droplets", true),
                        toggle("hide_when_blocked", true),
                        toggle("needs_block_above", true)}));
        // drip
        LAYERS.put("drip", build(
                new Field[]{tex(), color("#ffffff"), num("alpha", "0.96", 0, 1, 0.01),
                        pair("rate", "1", 0, 4, 0.05),
                        num("size", "0.03", 0.005, 0.1, 0.005),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{anchor("at", "drips"), anchor("to", "floor"),
                        num("drop_size", "0.036", 0.01, 0.1, 0.002),
                        toggle("hide_when_blocked", true)}));
        // drops
        LAYERS.put("drops", build(
                new Field[]{tex(), color("#ffffff"), num("alpha", "0.96", 0, 1, 0.01),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{num("gravity", "9.81", 1, 30, 0.1),
                        num("max", "48", 1, 256, 1),
                        num("stretch", "0.06", 0, 0.3, 0.01),
                        num("splash", "0.12", 0, 0.5, 0.01)}));
        // pool
        LAYERS.put("pool", build(
                new Field[]{tex(), color("#ffffff"), num("alpha", "1", 0, 1, 0.01),
                        num("size", "0.21", 0.05, 1, 0.01),
                        pair("swirl", "0", 0, 2, 0.01),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{anchor("at", "drips"), anchor("to", "floor"),
                        num("base", "0.05", 0, 0.3, 0.01),
                        num("fill", "0.55", 0, 2, 0.01),
                        num("drain", "0.16", 0, 1, 0.01),
                        toggle("hide_when_blocked", true)}));
        // ripple
        LAYERS.put("ripple", build(
                new Field[]{tex(), color("#ffffff"), num("alpha", "1", 0, 1, 0.01),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{num("life", "0.55", 0.1, 3, 0.05),
                        num("width", "0.014", 0.002, 0.1, 0.002),
                        num("speed", "0.42", 0, 2, 0.01),
                        num("max", "32", 1, 256, 1)}));
        // seep
        LAYERS.put("seep", build(
                new Field[]{tex(), color("#7a0a0a"), num("alpha", "1", 0, 1, 0.01),
                        num("chance", "0.6", 0, 1, 0.05),
                        num("speed", "1", 0, 4, 0.05),
                        num("streams", "1", 1, 4, 1),
                        toggle("glow", false),
                        toggle("port_color", false), toggle("port_texture", false)},
                new Field[]{anchor("at", "drips"), anchor("top", "seep_top"),
                        toggle("stains", true), toggle("drip_patch", true),
                        text("faces", ""), text("palette", "")}));
        // emitter — multi-value keys get one field per part
        LAYERS.put("emitter", build(
                new Field[]{tex(),
                        colorPart("color", 0, 2, "#ffffff, #ffffff"),
                        colorPart("color", 1, 2, "#ffffff, #ffffff"),
                        pair("rate", "10", 0, 100, 0.5),
                        part("size", 0, 2, "0.2, 0.2", 0, 1.5, 0.01),
                        part("size", 1, 2, "0.2, 0.2", 0, 1.5, 0.01),
                        part("life", 0, 2, "1, 1.5", 0.05, 10, 0.05),
                        part("life", 1, 2, "1, 1.5", 0.05, 10, 0.05),
                        part("alpha", 0, 2, "1, 0", 0, 1, 0.01),
                        part("alpha", 1, 2, "1, 0", 0, 1, 0.01),
                        choice("blend", "translucent", "translucent", "additive"),
                        toggle("glow", false),
                        toggle("port_color", false)},
                new Field[]{anchor("at", "emit"), num("max", "128", 1, 1024, 1),
                        part("velocity", 0, 3, "0, 0, 0", -3, 3, 0.05),
                        part("velocity", 1, 3, "0, 0, 0", -3, 3, 0.05),
                        part("velocity", 2, 3, "0, 0, 0", -3, 3, 0.05),
                        part("velocity_spread", 0, 3, "0, 0, 0", 0, 2, 0.05),
                        part("velocity_spread", 1, 3, "0, 0, 0", 0, 2, 0.05),
                        part("velocity_spread", 2, 3, "0, 0, 0", 0, 2, 0.05),
                        part("box", 0, 3, "0, 0, 0", 0, 4, 0.05),
                        part("box", 1, 3, "0, 0, 0", 0, 4, 0.05),
                        part("box", 2, 3, "0, 0, 0", 0, 4, 0.05),
                        num("gravity", "0", -2, 2, 0.01),
                        num("drag", "0", 0, 3, 0.05),
                        part("spin", 0, 2, "0, 0", -720, 720, 5),
                        part("spin", 1, 2, "0, 0", -720, 720, 5),
                        num("frames", "1", 1, 16, 1),
                        toggle("collide", false),
                        toggle("smooth", true),
                        num("fade_in", "0", 0, 1, 0.01),
                        num("turbulence", "0", 0, 2, 0.01),
                        num("size_spread", "0", 0, 1, 0.01),
                        choice("size_curve", "linear", "linear", "ease_out")}));
        // beam
        LAYERS.put("beam", build(
                new Field[]{tex(), color("#ffffff"), pair("width", "0.15", 0, 1, 0.005),
                        pair("alpha", "1", 0, 1, 0.01),
                        choice("blend", "additive", "additive", "translucent"),
                        toggle("glow", true),
                        toggle("port_color", false),
                        num("pulse", "0", 0, 1, 0.01)},
                new Field[]{anchor("from", "from"), anchor("to", "to"),
                        text("links", ""),
                        num("segments", "16", 1, 64, 1),
                        num("arc", "0", 0, 2, 0.05),
                        num("arc_angle", "0", 0, 360, 15),
                        num("jitter", "0", 0, 1, 0.01),
                        num("jitter_rate", "12", 0, 60, 1),
                        num("scroll", "1", -10, 10, 0.1),
                        num("texture_length", "1", 0.1, 8, 0.1),
                        num("pulse_speed", "2", 0, 10, 0.1),
                        num("flicker", "0", 0, 1, 0.01),
                        num("taper", "0", 0, 1, 0.01)}));
        // glow
        LAYERS.put("glow", build(
                new Field[]{tex(), color("#ffffff"),
                        choice("mode", "faces", "faces", "halo"),
                        pair("size", "1", 0, 4, 0.05), pair("alpha", "1", 0, 1, 0.01),
                        choice("blend", "additive", "additive", "translucent"),
                        toggle("port_color", false), num("pulse", "0", 0, 1, 0.01)},
                new Field[]{anchor("at", "glow"),
                        choice("faces", "outer", "outer", "all"),
                        num("offset", "0.01", 0, 0.2, 0.005),
                        num("pulse_speed", "1", 0, 10, 0.1),
                        num("flicker", "0", 0, 1, 0.01),
                        num("frames", "1", 1, 16, 1),
                        num("frame_rate", "10", 1, 30, 1)}));
    }

    /**
     * No instances; every member is static.
     */
    private FxSchema() {}

    /** {@code key1, default1, key2, default2, …}, each key once. */
    static String[] rawKeys(List<Field> fields) {
        // Keys and defaults alternate, so the result holds twice as many entries as there are
        // distinct keys, and an empty list gives an empty array.
        ArrayList<String> out = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        for (Field f : fields) {
            // The first occurrence of a key wins. Part fields share their key, and every part of a
            // key is built with the same whole default, so nothing is lost: emitter's color parts
            // 0 and 1 both carry "#ffffff, #ffffff", and one pair, color then "#ffffff, #ffffff",
            // is emitted where part 0 sits.
            if (seen.contains(f.key())) continue;
            seen.add(f.key());
            out.add(f.key());
            // The default is taken as stored, so for a multi-part key this is the full
            // comma-separated list, not the part's own piece.
            out.add(f.def());
        }
        // Pairs keep field-list order, so for any list from build the array begins with name and
        // its default, then off and "false".
        return out.toArray(new String[0]);
    }

    /**
     * Puts per-kind fields into the layout every layer list shares: name and off first, the basic
     * fields as given, then the extended fields, with skip last. EFFECT does not go through here,
     * so the globals list has none of name, off or skip.
     */
    private static List<Field> build(Field[] basic, Field[] more) {
        ArrayList<Field> out = new ArrayList<>();
        // name is added first, so it sits at index 0 of every layer list and is the first key
        // rawKeys emits for it.
        out.add(text("name", ""));
        // off is the only field built with the invert flag set
        out.add(new Field("off", Kind.TOGGLE, -1, 1, "false", 0, 1, 1, List.of(), false, true));
        // No helper sets more, so basic fields stay in the default view.
        for (Field f : basic) out.add(f);
        // Each extended field is forced into the more set here, so the static block's second
        // arrays never call asMore themselves.
        for (Field f : more) out.add(f.asMore());
        // Appended after the extended fields and flagged more, so skip is always the last entry of
        // a layer list.
        out.add(text("skip", "").asMore());
        // List.copyOf returns an unmodifiable list, so the lists stored in LAYERS cannot be
        // altered after initialization; a null element in either array would make it throw.
        return List.copyOf(out);
    }

    /**
     * Every layer kind lists this first in its basic array; the key is always texture, with a zero
     * range and no options.
     */
    private static Field tex() {
        return new Field("texture", Kind.TEXTURE, -1, 1, "", 0, 0, 0, List.of(), false, false);
    }

    /**
     * A whole-value color under the fixed key color; seep is the only caller that passes a default
     * other than "#ffffff".
     */
    private static Field color(String def) {
        return new Field("color", Kind.COLOR, -1, 1, def, 0, 0, 0, List.of(), false, false);
    }

    /**
     * A color field that owns one part of a multi-part key. Callers pass the whole default, e.g.
     * emitter's part 0 of 2 with "#ffffff, #ffffff".
     */
    private static Field colorPart(String key, int part, int count, String def) {
        return new Field(key, Kind.COLOR, part, count, def, 0, 0, 0, List.of(), false, false);
    }

    /**
     * String.valueOf stores the default as "true" or "false". The range 0 to 1 with step 1 matches
     * the off field that build creates by hand.
     */
    private static Field toggle(String key, boolean def) {
        return new Field(key, Kind.TOGGLE, -1, 1, String.valueOf(def), 0, 1, 1, List.of(), false, false);
    }

    /**
     * A scalar slider whose default is given as text, e.g. rise defaults to "2.4" on a 0.1 to 10
     * range in steps of 0.1.
     */
    private static Field num(String key, String def, double min, double max, double step) {
        return new Field(key, Kind.NUMBER, -1, 1, def, min, max, step, List.of(), false, false);
    }

    /**
     * Same layout as num apart from the kind. A PAIR still owns the whole value (part -1, count 1)
     * and has one default here, such as stream alpha "0.925".
     */
    private static Field pair(String key, String def, double min, double max, double step) {
        return new Field(key, Kind.PAIR, -1, 1, def, min, max, step, List.of(), false, false);
    }

    /**
     * One numeric slot of a multi-part key. Callers give every part of a key the same range and
     * step, e.g. velocity parts 0, 1 and 2 of 3 all run from -3 to 3 in steps of 0.05.
     */
    private static Field part(String key, int part, int count, String def,
                              double min, double max, double step) {
        return new Field(key, Kind.NUMBER, part, count, def, min, max, step, List.of(), false, false);
    }

    /**
     * The varargs become an immutable list in the given order. The default is stored apart from
     * that list, and in every call here it equals the first option.
     */
    private static Field choice(String key, String def, String... options) {
        return new Field(key, Kind.CHOICE, -1, 1, def, 0, 0, 0, List.of(options), false, false);
    }

    /**
     * A free-text field with a zero range and no options; build also uses it for the name and skip
     * fields.
     */
    private static Field text(String key, String def) {
        return new Field(key, Kind.TEXT, -1, 1, def, 0, 0, 0, List.of(), false, false);
    }

    /**
     * Stores a named default such as "drips", "floor" or "emit", with a zero range and no options.
     */
    private static Field anchor(String key, String def) {
        return new Field(key, Kind.ANCHOR, -1, 1, def, 0, 0, 0, List.of(), false, false);
    }
}
