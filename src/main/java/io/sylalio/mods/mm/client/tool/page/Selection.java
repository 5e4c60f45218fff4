/*
 * Pairs a gallery entry with its structure typed either as a builder or as a model, so callers can
 * branch on which accessor is non-null. name prefers the builder's display name and otherwise
 * wraps the plain entry name.
 */
package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A selected gallery entry, held either as a {@link BuildableStructure} or as a {@link StructureModel};
 * only one of the two is set.
 */
public record Selection(GalleryModel.Entry entry, @Nullable StructureModel model, @Nullable BuildableStructure builder) {

    /** Resolve a gallery entry to whichever selection form it supports. */
    public static Selection of(GalleryModel.Entry entry) {
        if (entry.structure() instanceof BuildableStructure builder) {
            return new Selection(entry, null, builder);
        }
        // Any structure that is not a BuildableStructure must be a StructureModel, otherwise this
        // cast throws ClassCastException.
        return new Selection(entry, (StructureModel) entry.structure(), null);
    }

    /** The builder's display name when there is one; the raw entry name otherwise. */
    public Component name() {
        return this.builder != null ? this.builder.displayName() : Component.literal(this.entry.name());
    }

    @Nullable
    public StructureModel model() {
        return this.model;
    }

    @Nullable
    public BuildableStructure builder() {
        return this.builder;
    }

}
