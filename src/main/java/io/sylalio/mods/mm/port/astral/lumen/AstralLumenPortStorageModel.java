package io.sylalio.mods.mm.port.astral.lumen;

import io.sylalio.mods.mm.port.IPortStorageModel;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * @param capacity total lumen units the port tank holds.
 * @param filter   lumen types accepted; empty means "any type".
 */
public record AstralLumenPortStorageModel(
    int capacity,
    List<ResourceLocation> filter
) implements IPortStorageModel {
}
