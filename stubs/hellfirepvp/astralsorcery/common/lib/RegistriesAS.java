// Stand-in for Astral Sorcery's RegistriesAS: its constellation and lumen registries, holding the entries
// the mod registers.
package hellfirepvp.astralsorcery.common.lib;

import hellfirepvp.astralsorcery.common.constellation.BaseConstellation;
import hellfirepvp.astralsorcery.common.lumen.Lumen;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistriesAS {
    /** The major constellations, each visible on the nights of three moon phases in turn. */
    private static final List<String> CONSTELLATIONS = List.of("discidia", "armara", "vicio", "aevitas", "evorsio");

    public static final Registry<BaseConstellation> REGISTRY_CONSTELLATIONS = new MappedRegistry<>(
        ResourceKey.createRegistryKey(id("constellations")), null);
    /** One lumen per major constellation, attuned to it. */
    public static final Registry<Lumen> REGISTRY_LUMEN = new MappedRegistry<>(ResourceKey.createRegistryKey(id("lumen")), null);

    static {
        for (int i = 0; i < CONSTELLATIONS.size(); i++) {
            String name = CONSTELLATIONS.get(i);
            REGISTRY_CONSTELLATIONS.register(id(name), new BaseConstellation(name, i * 3 % 8));
            REGISTRY_LUMEN.register(id(name), new Lumen(name));
        }
    }

    private RegistriesAS() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("astralsorcery", path);
    }
}
