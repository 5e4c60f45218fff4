// Stand-in for Thaumaturge's registries: the aspect registry, holding the primal aspects.
package com.leclowndu93150.thaumaturge.api;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Loading the class registers six aspects, each a lambda returning its fixed colour, then adds
 * this registry to the root registry.
 */
public final class ThaumaturgeRegistries {
    public static final ResourceKey<Registry<IAspect>> ASPECT = ResourceKey.createRegistryKey(
        ResourceLocation.fromNamespaceAndPath("thaumaturge", "aspect"));
    public static final Registry<IAspect> ASPECTS = new MappedRegistry<>(ASPECT, null);

    static {
        Map.of("aer", 0xFFFFFF7E, "terra", 0xFF56C000, "ignis", 0xFFFF5A01, "aqua", 0xFF3CD4FC, "ordo", 0xFFD5D4EC, "perditio", 0xFF404040)
            .forEach((name, color) -> ASPECTS.register(ResourceLocation.fromNamespaceAndPath("thaumaturge", name), () -> color));
        Registry.register(BuiltInRegistries.REGISTRY, ASPECT.location(), ASPECTS);
    }

    private ThaumaturgeRegistries() {
    }
}
