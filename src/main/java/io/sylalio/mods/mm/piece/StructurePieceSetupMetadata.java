package io.sylalio.mods.mm.piece;

import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.resources.ResourceLocation;

/** The structure a piece modifier or attachment belongs to, given to it when the structure loads. */
public record StructurePieceSetupMetadata(ResourceLocation structureId, StructureModel model) {
}
