/*
 * Recognises a structure attachment by its "visuals" member and builds a
 * VisualsStructureAttachment from it. Each array entry is routed by its "type" string to the
 * parser for fluid volumes, particles or effects, and kept in array order within that kind.
 */
package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.structure.attachment.MMStructureAttachmentType;
import io.sylalio.mods.mm.structure.attachment.StructureAttachment;

import java.util.ArrayList;
import java.util.List;

public class VisualsStructureAttachmentType extends MMStructureAttachmentType {
    @Override
    public boolean identify(JsonObject json) {
        return json.has("visuals");
    }

    @Override
    public StructureAttachment parse(JsonObject json) {
        List<FluidVolumeVisual> fluidVolumes = new ArrayList<>();
        List<ParticleVisual> particles = new ArrayList<>();
        List<EffectVisual> effects = new ArrayList<>();
        // Each entry must be an object with a string "type"; a malformed entry throws from Gson.
        for (var element : json.getAsJsonArray("visuals")) {
            var visual = element.getAsJsonObject();
            var type = visual.get("type").getAsString();
            if (type.equals("fluid_volume")) {
                fluidVolumes.add(FluidVolumeVisual.parse(visual));
            } else if (type.equals("particles")) {
                particles.add(ParticleVisual.parse(visual));
            } else if (type.equals("effect")) {
                effects.add(EffectVisual.parse(visual));
            } else {
                // One unknown type aborts parsing of the whole attachment, not just that entry.
                throw new IllegalArgumentException("Unknown structure visual type: " + type);
            }
        }
        return new VisualsStructureAttachment(fluidVolumes, particles, effects);
    }
}
