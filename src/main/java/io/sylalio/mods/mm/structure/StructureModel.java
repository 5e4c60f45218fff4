package io.sylalio.mods.mm.structure;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.structure.attachment.StructureAttachment;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One machine structure from a data pack: its id, the name players see, the controller block that
 * forms it, its layout (with each key's piece and piece modifiers), its attachments, its speed
 * boosts, and the file's JSON as read, for the keys later parts read.
 */
public record StructureModel(ResourceLocation id, Component displayName, ResourceLocation controller, StructureLayout layout,
                             List<StructureAttachment> attachments, List<StructureBoost> boosts, JsonObject config) {

    /** The attachment with that id (e.g. {@code Ref.StructureAttachments.VISUALS}), or null. */
    @Nullable
    public StructureAttachment attachment(ResourceLocation id) {
        for (StructureAttachment attachment : attachments) {
            if (attachment.getId().equals(id)) {
                return attachment;
            }
        }
        return null;
    }
}
