package io.sylalio.mods.mm.structure;

import io.sylalio.mods.mm.structure.layout.StructureLayout;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** One machine structure from a data pack: its id, the name players see, and its layout. */
public record StructureModel(ResourceLocation id, Component displayName, StructureLayout layout) {
}
