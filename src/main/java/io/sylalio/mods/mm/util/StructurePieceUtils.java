package io.sylalio.mods.mm.util;

import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;

/** Shared wording for structure piece errors. */
public final class StructurePieceUtils {

    private StructurePieceUtils() {
    }

    /** The message naming the structure it is about. */
    public static String errorMessageFor(String msg, StructurePieceSetupMetadata meta) {
        return "Structure " + meta.structureId() + ": " + msg;
    }
}
