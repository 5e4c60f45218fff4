package io.sylalio.mods.mm.pattern;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

// An ingredient as a pattern holds it: a resource of some kind, identified by id and
// optional data components (null when an item has none), with an amount.
public record PatternIngredient(Kind kind, ResourceLocation id, long amount, @Nullable DataComponentPatch components) {

    /**
     * ITEM and FLUID use the item and fluid ports; the other four are chemical kinds.
     */
    public enum Kind {ITEM, FLUID, GAS, INFUSION, PIGMENT, SLURRY}

    // Same resource identity, ignoring amount.
    public boolean sameResource(PatternIngredient other) {
        // Components compare with Objects.equals, so null matches only null, and an empty patch
        // differs from no patch.
        return kind == other.kind && id.equals(other.id) && Objects.equals(components, other.components);
    }

    public PatternIngredient withAmount(long newAmount) {
        // Shares the same components rather than copying them.
        return new PatternIngredient(kind, id, newAmount, components);
    }

    @Nullable
    public DataComponentPatch components() {
        return components;
    }
}
