package io.sylalio.mods.mm.pattern;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

// An ingredient as a pattern holds it: a resource of some kind, identified by id and
// optional NBT, with an amount.
public record PatternIngredient(Kind kind, ResourceLocation id, long amount, @Nullable CompoundTag nbt) {

    /**
     * ITEM and FLUID use the item and fluid ports; the other four are chemical kinds.
     */
    public enum Kind {ITEM, FLUID, GAS, INFUSION, PIGMENT, SLURRY}

    // Same resource identity, ignoring amount.
    public boolean sameResource(PatternIngredient other) {
        // Tags compare with Objects.equals, so null matches only null, and an empty tag differs
        // from no tag.
        return kind == other.kind && id.equals(other.id) && Objects.equals(nbt, other.nbt);
    }

    public PatternIngredient withAmount(long newAmount) {
        // Shares the same nbt reference rather than copying it.
        return new PatternIngredient(kind, id, newAmount, nbt);
    }

    @Nullable
    public CompoundTag nbt() {
        return nbt;
    }
}
