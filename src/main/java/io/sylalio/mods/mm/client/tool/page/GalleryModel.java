package io.sylalio.mods.mm.client.tool.page;

import net.minecraft.resources.ResourceLocation;

/** The structures the tool's screen offers. */
public final class GalleryModel {
    private GalleryModel() {
    }

    /**
     * One structure: its id, its name, and the structure itself, a {@code StructureModel} for a data pack
     * structure or a {@code BuildableStructure} for one only the tool knows (a generated machine).
     */
    public record Entry(ResourceLocation id, String name, Object structure) {
    }
}
