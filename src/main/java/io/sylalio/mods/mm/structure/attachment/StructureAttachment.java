package io.sylalio.mods.mm.structure.attachment;

import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;

import net.minecraft.resources.ResourceLocation;

/**
 * Something a structure carries besides its layout, read from one of its {@code "attachments"} by the
 * first {@link MMStructureAttachmentType} that claims it.
 */
public abstract class StructureAttachment {

    public abstract ResourceLocation getId();

    /** Checks the attachment against its structure when the structure loads. */
    public abstract void validate(StructurePieceSetupMetadata meta);
}
