// Stand-in for Applied Mekanistics' MekanismKey: a Mekanism chemical as an AE2 key.
package me.ramidzkh.mekae2.ae2;

import appeng.api.stacks.AEKey;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.resources.ResourceLocation;

public class MekanismKey extends AEKey {
    private final ChemicalStack stack;

    private MekanismKey(ChemicalStack stack) {
        this.stack = stack;
    }

    /** One mB of the chemical. */
    public ChemicalStack getStack() {
        return stack;
    }

    @Override
    public ResourceLocation getId() {
        return stack.getTypeRegistryName();
    }
}
