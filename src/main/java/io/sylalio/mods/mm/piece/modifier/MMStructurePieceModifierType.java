package io.sylalio.mods.mm.piece.modifier;

import com.google.gson.JsonObject;

/** Reads one kind of piece modifier from a key's {@code "modifiers"} entries. */
public abstract class MMStructurePieceModifierType {

    /** Whether the entry is this type's. */
    public abstract boolean identify(JsonObject json);

    public abstract StructurePieceModifier parse(JsonObject json);
}
