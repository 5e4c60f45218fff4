// Stand-in for Mekanism's MekanismAPI: the chemical registry, holding the empty chemical (its default) and the
// Mekanism chemicals the runs here name.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MekanismAPI {
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
        ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));
    public static final Registry<Chemical> CHEMICAL_REGISTRY =
        new MappedRegistry<>(CHEMICAL_REGISTRY_NAME, ResourceLocation.fromNamespaceAndPath("mekanism", "empty"));
    public static final Chemical EMPTY_CHEMICAL = register("empty", new Chemical(0xFFFFFF));

    static {
        // Hydrogen, oxygen and clean iron are registered by this class in the stub; in Mekanism
        // they are registered by the main mod, not by MekanismAPI.
        register("hydrogen", new Chemical(0xFFFFFF));
        register("oxygen", new Chemical(0x6CE2FF));
        register("clean_iron", new Chemical(0xAF8E77));
    }

    private MekanismAPI() {
    }

    private static Chemical register(String path, Chemical chemical) {
        return CHEMICAL_REGISTRY.register(ResourceLocation.fromNamespaceAndPath("mekanism", path), chemical);
    }
}
