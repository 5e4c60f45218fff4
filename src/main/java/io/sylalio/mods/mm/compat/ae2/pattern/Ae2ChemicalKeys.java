package io.sylalio.mods.mm.compat.ae2.pattern;

import appeng.api.stacks.AEKey;

import io.sylalio.mods.mm.pattern.PatternIngredient;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import org.jetbrains.annotations.Nullable;

/** Mekanism chemical AE2 keys, isolated so AE2 can run without Mek-AE2 addon. */
final class Ae2ChemicalKeys {
    private Ae2ChemicalKeys() {}

    /**
     * Returns null for non-Mekanism keys and for any form outside 0 to 3; callers treat null as
     * having no MM representation.
     */
    @Nullable
    static PatternIngredient ingredient(AEKey key, long amount) {
        if (!(key instanceof MekanismKey chemical)) return null;
        // Key forms: 0 gas, 1 infusion, 2 pigment, 3 slurry.
        PatternIngredient.Kind kind = switch (chemical.getForm()) {
            case 0 -> PatternIngredient.Kind.GAS;
            case 1 -> PatternIngredient.Kind.INFUSION;
            case 2 -> PatternIngredient.Kind.PIGMENT;
            case 3 -> PatternIngredient.Kind.SLURRY;
            // An unknown form makes the whole pattern unsupported, not just this input.
            default -> null;
        };
        return kind == null ? null
                : new PatternIngredient(kind, chemical.getStack().getTypeRegistryName(), amount, null);
    }
}
