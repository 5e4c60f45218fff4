package io.sylalio.mods.mm.structure.layout;

/** One key character of a structure layout. */
public record StructureKeyChar(char character) {
}
