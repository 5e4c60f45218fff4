package io.sylalio.mods.mm.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The machine structures the data packs define, by id. */
public final class StructureManager {
    public static final Map<ResourceLocation, StructureModel> STRUCTURES = new LinkedHashMap<>();

    private StructureManager() {
    }
}
