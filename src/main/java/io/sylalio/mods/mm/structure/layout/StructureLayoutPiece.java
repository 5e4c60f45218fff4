package io.sylalio.mods.mm.structure.layout;

/**
 * What one layout key stands for. Compared by identity, so two keys with the same rules stay
 * apart.
 */
public class StructureLayoutPiece {
    private final StructureKeyChar key;

    public StructureLayoutPiece(StructureKeyChar key) {
        this.key = key;
    }

    /** The layout key as a string, e.g. {@code "#"}. */
    public String valueId() {
        return String.valueOf(key.character());
    }
}
