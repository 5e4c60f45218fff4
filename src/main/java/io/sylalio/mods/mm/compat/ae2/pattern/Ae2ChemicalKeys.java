package io.sylalio.mods.mm.compat.ae2.pattern;

import appeng.api.stacks.AEKey;

import io.sylalio.mods.mm.pattern.PatternIngredient;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import org.jetbrains.annotations.Nullable;

/** Mekanism chemical AE2 keys, isolated so AE2 can run without Mek-AE2 addon. */
final class Ae2ChemicalKeys {
    private Ae2ChemicalKeys() {}

    /**
     * Returns null for non-Mekanism keys; callers treat null as having no MM representation.
     * Mekanism 1.21 has one kind of chemical and its keys carry no form, so every chemical is a
     * GAS ingredient, as the chemical ports' recipe ingredients are.
     */
    @Nullable
    static PatternIngredient ingredient(AEKey key, long amount) {
        if (!(key instanceof MekanismKey chemical)) return null;
        return new PatternIngredient(PatternIngredient.Kind.GAS, chemical.getStack().getTypeRegistryName(), amount, null);
    }
}
