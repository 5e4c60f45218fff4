/*
 * Holds one side's current parsed rules together with the JSON text of the rules that parsed, and
 * swaps both on every replace. ruleFor scans the rules in list order and returns the first match.
 * The text from json() can be fed to the string overload of replace on another set to rebuild the
 * same rules.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.sylalio.mods.mm.Ref;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The live variant rule set, per side. {@link #SERVER} is filled from the datapack rule files;
 * {@link #CLIENT} is filled from the JSON the server sends ({@link #json()}).
 */
public final class VariantRules {

    public static final VariantRules SERVER = new VariantRules();
    public static final VariantRules CLIENT = new VariantRules();

    /**
     * Both fields are only ever replaced whole with immutable values, so readers see a complete
     * old or new value and never a half-built list.
     */
    private volatile List<VariantRule> rules = List.of();
    private volatile String json = "[]";

    private VariantRules() {
    }

    /** The first rule whose glob matches, or null. */
    @Nullable
    public VariantRule ruleFor(ResourceLocation structureId) {
        for (VariantRule rule : rules) {
            // The first match wins, so list order decides between overlapping globs; from the
            // loader, that order is sorted by file id.
            if (rule.matches(structureId)) {
                return rule;
            }
        }
        return null;
    }

    public List<VariantRule> all() {
        // The list is immutable, because it comes from List.of or List.copyOf.
        return rules;
    }

    /** The JSON array of the valid rules in this set. */
    public String json() {
        return json;
    }

    /** Parses the raw rule objects, skipping invalid ones. */
    public void replace(JsonArray rawRules) {
        List<VariantRule> parsed = new ArrayList<>();
        JsonArray kept = new JsonArray();
        for (JsonElement element : rawRules) {
            try {
                // Non-object elements throw at getAsJsonObject and are caught like parse errors.
                // The element is added to kept only after parse succeeds, so json holds exactly
                // the valid rules in the same order as rules.
                parsed.add(VariantRule.parse(element.getAsJsonObject()));
                kept.add(element);
            } catch (Exception e) {
                Ref.LOG.warn("Skipping invalid structure builder variant rule {}: {}", element, e.toString());
            }
        }
        this.rules = List.copyOf(parsed);
        // Stores the compact JSON text of the kept elements.
        this.json = kept.toString();
    }

    /** Re-parses a JSON array string; an unparsable one clears the set. */
    public void replace(String rawJson) {
        try {
            replace(JsonParser.parseString(rawJson).getAsJsonArray());
        } catch (Exception e) {
            Ref.LOG.warn("Invalid structure builder variant rules from the server: {}", e.toString());
            // Falls back to an empty array, which resets rules to empty and json to "[]".
            replace(new JsonArray());
        }
    }
}
