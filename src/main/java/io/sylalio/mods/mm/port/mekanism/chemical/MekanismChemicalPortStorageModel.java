package io.sylalio.mods.mm.port.mekanism.chemical;

import io.sylalio.mods.mm.port.IPortStorageModel;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * @param typeId   the port type, such as {@code mm:mekanism_slurry}; null for a pattern buffer's tank, which holds any
 * @param capacity millibuckets the port's one tank holds
 */
public record MekanismChemicalPortStorageModel(@Nullable ResourceLocation typeId, long capacity) implements IPortStorageModel {
}
