/*
 * Recognises framed-camo modifier JSON by the presence of a "camo" key and builds a
 * FramedCamoStructurePieceModifier from it, with "camo_two" and "require_camo" optional.
 */
package io.sylalio.mods.mm.piece.modifier.framed;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.piece.modifier.MMStructurePieceModifierType;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;

import net.minecraft.resources.ResourceLocation;

public class FramedCamoStructurePieceModifierType extends MMStructurePieceModifierType {

    @Override
    public boolean identify(JsonObject json) {
        return json.has("camo");
    }

    @Override
    public StructurePieceModifier parse(JsonObject json) {
        // parse throws on a malformed id, so bad JSON fails here, while well-formed but unknown
        // ids are left to validateSetup.
        ResourceLocation camo = ResourceLocation.parse(json.get("camo").getAsString());
        ResourceLocation camoTwo = json.has("camo_two") ? ResourceLocation.parse(json.get("camo_two").getAsString()) : null;
        // A missing require_camo means false, so the camo is previewed but not checked when the
        // structure forms.
        boolean required = json.has("require_camo") && json.get("require_camo").getAsBoolean();
        return new FramedCamoStructurePieceModifier(camo, camoTwo, required);
    }
}
