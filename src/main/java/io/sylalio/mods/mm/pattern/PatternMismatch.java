/*
 * Describes one pattern-versus-recipe mismatch and round-trips it through a CompoundTag: save
 * stores the reason in lower case and the resource as text, and load returns null instead of
 * throwing when the data cannot be read back.
 */
package io.sylalio.mods.mm.pattern;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

// A specific reason a pattern fails its recipe match. what: the offending resource;
// patternAmount: what the pattern holds, recipeAmount: what the recipe needs or allows.
public record PatternMismatch(Reason reason, ResourceLocation what, long patternAmount, long recipeAmount) {

    public enum Reason {NO_OUTPUT, OUTPUT_AMOUNT, AMOUNT, MISSING, EXTRA, UNSUPPORTED}

    public CompoundTag save() {
        var tag = new CompoundTag();
        // Lower case here is undone by the upper-casing in load.
        tag.putString("Reason", reason.name().toLowerCase(Locale.ROOT));
        tag.putString("What", what.toString());
        tag.putLong("Pattern", patternAmount);
        tag.putLong("Recipe", recipeAmount);
        return tag;
    }

    @Nullable
    public static PatternMismatch load(CompoundTag tag) {
        // tryParse gives null for text that is not a valid resource location, and load then gives
        // up.
        ResourceLocation what = ResourceLocation.tryParse(tag.getString("What"));
        if (what == null) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a missing or unknown reason, which is caught
        // and turned into null.
        try {
            return new PatternMismatch(
                    Reason.valueOf(tag.getString("Reason").toUpperCase(Locale.ROOT)), what,
                    tag.getLong("Pattern"), tag.getLong("Recipe"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
