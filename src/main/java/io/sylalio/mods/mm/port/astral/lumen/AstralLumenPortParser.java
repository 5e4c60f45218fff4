/*
 * Builds lumen port storage factories and lumen recipe ingredients from JSON objects. A storage
 * needs an integer "capacity" and may carry "lumen" as either one id string or an array of ids,
 * which becomes the type filter; with no "lumen" key the filter stays empty and accepts any type.
 * An ingredient reads a "lumen" id, validates it, and pairs it with an amount range parsed from
 * "amount".
 */
package io.sylalio.mods.mm.port.astral.lumen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class AstralLumenPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        // "capacity" is required: Gson's get returns null for an absent key, so getAsInt would
        // throw.
        int capacity = o.get("capacity").getAsInt();
        List<ResourceLocation> filter = new ArrayList<>();
        if (o.has("lumen")) {
            JsonElement e = o.get("lumen");
            // Accepts "lumen": "ns:a" as well as "lumen": ["ns:a", "ns:b"]; the factory always
            // writes the array form.
            if (e.isJsonArray()) {
                e.getAsJsonArray().forEach((el) -> filter.add(ResourceLocation.parse(el.getAsString())));
            } else {
                filter.add(ResourceLocation.parse(e.getAsString()));
            }
        }
        return new AstralLumenPortStorageFactory(new AstralLumenPortStorageModel(capacity, filter));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        ResourceLocation lumen = ParserUtils.parseId(o, "lumen");
        // Ingredient ids are checked with requireLumen here, whereas storage filter ids above are
        // parsed without that check.
        AstralSorceryNames.requireLumen(lumen);
        return new AstralLumenPortIngredient(lumen, AmountRange.parse(o, "amount"));
    }
}
