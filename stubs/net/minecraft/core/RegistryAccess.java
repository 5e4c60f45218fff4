// Stand-in for Minecraft's RegistryAccess: every registry the game knows, here the built-in ones.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };

    /** The registries a registry of registries holds; the stand-in game has only the built-in ones. */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        // The argument is ignored and the built-in registries come back, unlike Minecraft, which
        // serves the registries held in the given one.
        return BUILT_IN;
    }

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(registry -> new HolderLookup.RegistryLookup<T>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> element) {
                return registry.getHolder(element.location());
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.keySet().stream().map(id -> registry.getHolder(id).orElseThrow());
            }
        });
    }
}
