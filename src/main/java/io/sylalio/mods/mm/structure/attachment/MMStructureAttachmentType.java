package io.sylalio.mods.mm.structure.attachment;

import com.google.gson.JsonObject;

/** Reads one kind of attachment from a structure's {@code "attachments"} entries. */
public abstract class MMStructureAttachmentType {

    /** Whether the entry is this type's. */
    public abstract boolean identify(JsonObject json);

    public abstract StructureAttachment parse(JsonObject json);
}
