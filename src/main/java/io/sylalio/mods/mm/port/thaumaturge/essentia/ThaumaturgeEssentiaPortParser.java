/*
 * Reads an essentia port's storage settings into a storage factory, and reads an essentia recipe
 * ingredient as an aspect id plus an amount range.
 */
package io.sylalio.mods.mm.port.thaumaturge.essentia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ParserUtils;

import net.minecraft.resources.ResourceKey;

/**
 * Essentia port settings {@code {"capacity", "suction", "transferRate"}} and essentia ingredients
 * {@code {"type": "mm:thaumaturge_essentia", "aspect", "amount"}}.
 */
public class ThaumaturgeEssentiaPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject json) {
        return new ThaumaturgeEssentiaPortStorageFactory(ThaumaturgeEssentiaPortStorageModel.parse(json));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject json) {
        // The aspect id is checked against the known aspects here, so a recipe naming an unknown
        // one fails while it is loading rather than during a run.
        ResourceKey<IAspect> aspect = EssentiaAspects.key(ParserUtils.parseId(json, "aspect"));
        if (EssentiaAspects.holder(aspect) == null) {
            throw new JsonParseException("Unknown aspect " + aspect.location());
        }
        return new ThaumaturgeEssentiaPortIngredient(aspect, AmountRange.parse(json, "amount"));
    }
}
