/*
 * Groups gallery entries that share a key into immutable families sorted by the last number in
 * their file name. By default the key is the namespace, folder and the file name's base before a
 * tier suffix. Construction does all the work; position and step only look up the prebuilt map, so
 * families never change afterwards. Entries whose key is null, or that share it with no other
 * entry, belong to no family: position returns null for them and step returns them unchanged.
 */
package io.sylalio.mods.mm.client.tool.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Groups gallery entries into families of one structure's sizes, ordered by the trailing number of
 * their file names, and steps through a family. Keys shared by fewer than two entries form no family.
 */
public class StructureFamilies {
    /**
     * Matches the last run of digits: in "tank_tier_12_v3" it matches "3", because the lookahead
     * rejects any run followed by a later digit.
     */
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)(?!.*\\d)");
    /** A file name with a tier in it, such as 'name_tier_2'; group 1 is the part before the tier. */
    private static final Pattern TIER_IN_NAME = Pattern.compile("^(.+?)_?tier_?\\d+.*$");

    /**
     * index is 1-based and never exceeds size.
     */
    public record Position(int index, int size) {
    }

    /**
     * The family key: namespace, folder and base name — the file name before its tier suffix, or
     * else the part of {@code GalleryModel.machineKey} before its first ':'.
     */
    public static @Nullable String familyKey(GalleryModel.Entry entry) {
        String path = entry.id().getPath();
        int slash = path.lastIndexOf('/');
        String folder = slash < 0 ? "" : path.substring(0, slash);
        String file = path.substring(slash + 1).toLowerCase(Locale.ROOT);
        Matcher tier = TIER_IN_NAME.matcher(file);
        // "tank_tier_2" and "tanktier2" both give "tank". "tier_2" does not match, because the
        // group needs a character before the tier, so it falls back to machineKey.
        String base = tier.matches() ? tier.group(1) : GalleryModel.machineKey(entry.id()).split(":", 2)[0];
        // Namespace "mm" with path "structures/tank_tier_2" gives "mm:structures/tank". With no
        // '/' the folder is empty, giving "mm:/tank". Only the file part is lowercased.
        return entry.id().getNamespace() + ":" + folder + "/" + base;
    }

    /**
     * Every member maps to the same list instance, so a family is stored once and shared.
     */
    private final Map<GalleryModel.Entry, List<GalleryModel.Entry>> familyOf = new HashMap<>();

    public StructureFamilies(Collection<GalleryModel.Entry> entries) {
        this(entries, StructureFamilies::familyKey);
    }

    public StructureFamilies(Collection<GalleryModel.Entry> entries, Function<GalleryModel.Entry, @Nullable String> keyOf) {
        Map<String, List<GalleryModel.Entry>> byKey = new HashMap<>();
        for (GalleryModel.Entry entry : entries) {
            String key = keyOf.apply(entry);
            // Null keys from keyOf drop the entry from all families.
            if (key != null) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
            }
        }

        // Ascending last number, with the id string breaking ties. Entries with no number (-1)
        // therefore come first, and equal numbers still sort deterministically.
        Comparator<GalleryModel.Entry> order = Comparator.<GalleryModel.Entry>comparingLong(StructureFamilies::lastNumber)
                .thenComparing(entry -> entry.id().toString());
        for (List<GalleryModel.Entry> members : byKey.values()) {
            if (members.size() < 2) {
                continue;
            }
            members.sort(order);
            // An immutable copy, so callers of step and position cannot reorder a family.
            List<GalleryModel.Entry> family = List.copyOf(members);
            for (GalleryModel.Entry member : family) {
                familyOf.put(member, family);
            }
        }
    }

    /** The last number in the file name: -1 if there is none, Long.MAX_VALUE if it is too long. */
    private static long lastNumber(GalleryModel.Entry entry) {
        String path = entry.id().getPath();
        Matcher matcher = LAST_NUMBER.matcher(path.substring(path.lastIndexOf('/') + 1));
        if (!matcher.find()) {
            return -1;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException tooLong) {
            // Digit runs too long for a long sort after every parsed number.
            return Long.MAX_VALUE;
        }
    }

    /** Where the entry sits in its family: index is 1-based, size is the family's. */
    public @Nullable Position position(GalleryModel.Entry entry) {
        List<GalleryModel.Entry> family = familyOf.get(entry);
        // indexOf finds the first equal member: the third of three gives Position(3, 3).
        return family == null ? null : new Position(family.indexOf(entry) + 1, family.size());
    }

    /** The next or previous size of the entry, wrapping at both ends of the family. */
    public GalleryModel.Entry step(GalleryModel.Entry entry, int direction) {
        List<GalleryModel.Entry> family = familyOf.get(entry);
        if (family == null) {
            return entry;
        }
        // floorMod wraps both ways: in a family of 3, index 2 + 1 gives 0, and index 0 - 1 gives
        // 2.
        return family.get(Math.floorMod(family.indexOf(entry) + direction, family.size()));
    }
}
