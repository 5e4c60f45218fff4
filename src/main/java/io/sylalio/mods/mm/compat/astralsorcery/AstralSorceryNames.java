package io.sylalio.mods.mm.compat.astralsorcery;

import hellfirepvp.astralsorcery.common.constellation.BaseConstellation;
import hellfirepvp.astralsorcery.common.lib.RegistriesAS;
import hellfirepvp.astralsorcery.common.lumen.Lumen;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Display names and lookups for Astral Sorcery's registry entries. */
public class AstralSorceryNames {

    /** The colored constellation name, or the id when the registry has no entry for it. */
    public static Component constellation(ResourceLocation id) {
        // Unknown ids render as their raw id string, so a missing registry entry never makes
        // display fail.
        return RegistriesAS.REGISTRY_CONSTELLATIONS.getOptional(id)
                .map(BaseConstellation::getColoredName)
                .orElseGet(() -> Component.literal(id.toString()));
    }

    /** The lumen display name, or the id when the registry has no entry for it. */
    public static Component lumen(ResourceLocation id) {
        return RegistriesAS.REGISTRY_LUMEN.getOptional(id)
                .map(Lumen::getName)
                .orElseGet(() -> Component.literal(id.toString()));
    }

    /** Resolves a required constellation, with a clear error naming the offending id and the known ones. */
    public static hellfirepvp.astralsorcery.common.constellation.BaseConstellation requireConstellation(ResourceLocation id) {
        // The message lists every registered constellation id, sorted so the output is stable.
        // Because orElseThrow takes a supplier, the list is built only when the id is missing.
        return RegistriesAS.REGISTRY_CONSTELLATIONS.getOptional(id).orElseThrow(() -> new RuntimeException(
                "Unknown Astral Sorcery constellation '" + id + "'. Known constellations: "
                        + String.join(", ", RegistriesAS.REGISTRY_CONSTELLATIONS.keySet().stream().map(ResourceLocation::toString).sorted().toList())));
    }

    /** Resolves a required lumen, with a clear error naming the offending id and the known ones. */
    public static Lumen requireLumen(ResourceLocation id) {
        // The message lists every registered lumen id, sorted so the output is stable. As with
        // constellations, it is built only on failure.
        return RegistriesAS.REGISTRY_LUMEN.getOptional(id).orElseThrow(() -> new RuntimeException(
                "Unknown Astral Sorcery lumen '" + id + "'. Known lumen: "
                        + String.join(", ", RegistriesAS.REGISTRY_LUMEN.keySet().stream().map(ResourceLocation::toString).sorted().toList())));
    }
}
