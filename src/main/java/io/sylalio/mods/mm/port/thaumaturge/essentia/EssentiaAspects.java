package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.leclowndu93150.thaumaturge.api.ThaumaturgeRegistries;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Aspects as ports keep them (registry keys), and their holders, names and colours from Thaumaturge's
 * aspect registry: the level's registries, or the built-in ones where no level is at hand.
 */
public final class EssentiaAspects {
    private EssentiaAspects() {
    }

    public static ResourceKey<IAspect> key(ResourceLocation id) {
        return ResourceKey.create(ThaumaturgeRegistries.ASPECT, id);
    }

    /** Null for an aspect that is no registry entry. */
    @Nullable
    public static ResourceKey<IAspect> key(Holder<IAspect> aspect) {
        return aspect.unwrapKey().orElse(null);
    }

    /** Null for no key, or one the registry doesn't hold. */
    @Nullable
    public static Holder<IAspect> holder(@Nullable Level level, @Nullable ResourceKey<IAspect> key) {
        if (key == null) {
            return null;
        }
        RegistryAccess registries = level != null ? level.registryAccess() : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registries.registry(ThaumaturgeRegistries.ASPECT).flatMap(aspects -> aspects.getHolder(key.location()))
            .orElse(null);
    }

    @Nullable
    public static Holder<IAspect> holder(@Nullable ResourceKey<IAspect> key) {
        return holder(null, key);
    }

    public static Component name(@Nullable Level level, ResourceKey<IAspect> key) {
        return Component.translatable(Util.makeDescriptionId("aspect", key.location()));
    }

    public static Component name(ResourceKey<IAspect> key) {
        return name(null, key);
    }

    /** The aspect's opaque colour; 0 for no aspect, grey for one the registry doesn't hold. */
    public static int color(@Nullable Level level, @Nullable ResourceKey<IAspect> key) {
        if (key == null) {
            return 0;
        }
        Holder<IAspect> holder = holder(level, key);
        return holder == null ? 0xFF808080 : 0xFF000000 | holder.value().getColor();
    }
}
