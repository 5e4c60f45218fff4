/*
 * Reads starlight port definitions from JSON. Storage takes a required integer "capacity". A
 * recipe ingredient takes an optional "constellation" id, which is passed to
 * AstralSorceryNames.requireConstellation when present, and a "starlight" amount range.
 */
package io.sylalio.mods.mm.port.astral.starlight;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ParserUtils;

import net.minecraft.resources.ResourceLocation;

public class AstralStarlightPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject json) {
        // A missing "capacity" makes json.get return null, so getAsInt throws
        // NullPointerException.
        return new AstralStarlightPortStorageFactory(new AstralStarlightPortStorageModel(
                json.get("capacity").getAsInt()
        ));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject json) {
        // Without a "constellation" key the ingredient gets null and the constellation check is
        // skipped.
        ResourceLocation constellation = json.has("constellation") ? ParserUtils.parseId(json, "constellation") : null;
        if (constellation != null) {
            AstralSorceryNames.requireConstellation(constellation);
        }

        return new AstralStarlightPortIngredient(
                constellation,
                AmountRange.parse(json, "starlight")
        );
    }
}
