// Stand-in for Mekanism's Chemical: one kind of chemical (Mekanism 1.21 has one kind for gases, infusions,
// pigments and slurries), known by its id in MekanismAPI.CHEMICAL_REGISTRY.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Chemical {
    private final int tint;

    public Chemical(int tint) {
        this.tint = tint;
    }

    public boolean isEmptyType() {
        return this == MekanismAPI.EMPTY_CHEMICAL;
    }

    /** chemical.<namespace>.<path>, translated. */
    public Component getTextComponent() {
        ResourceLocation id = MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
        return Component.translatable("chemical." + id.getNamespace() + "." + id.getPath());
    }

    /** The colour it is drawn in, RRGGBB. */
    public int getTint() {
        return tint;
    }

    @Override
    public String toString() {
        return String.valueOf(MekanismAPI.CHEMICAL_REGISTRY.getKey(this));
    }
}
