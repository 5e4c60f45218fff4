/*
 * Turns JSON port settings into a chemical storage factory, and JSON recipe entries into chemical
 * ingredients, for one chemical port type. The static type method pairs a new parser with the
 * chemical block entity and block item constructors in one registry entry. The parser keeps the
 * type id and a factory function. parseStorage builds a model from that id and the capacity and
 * hands it to the function. parseRecipeIngredient tags each ingredient with the same id, so
 * storages and ingredients from one parser carry the same port type.
 */
package io.sylalio.mods.mm.port.mekanism.chemical;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.mekanism.chemical.register.MekanismChemicalPortBlockEntity;
import io.sylalio.mods.mm.port.mekanism.chemical.register.MekanismChemicalPortBlockItem;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.function.Function;

import mekanism.api.MekanismAPI;

import net.minecraft.resources.ResourceLocation;

/**
 * Chemical port settings {@code {"capacity"}} and chemical ingredients
 * {@code {"type": "mm:mekanism_gas", "chemical": "mekanism:hydrogen", "amount"}}, for each of the four
 * chemical port types.
 */
public class MekanismChemicalPortParser implements IPortParser {
    private final ResourceLocation typeId;
    /**
     * Maps the shared storage model to the factory subclass of this port type.
     */
    private final Function<MekanismChemicalPortStorageModel, MekanismChemicalPortStorageFactory> factory;

    public MekanismChemicalPortParser(ResourceLocation typeId, Function<MekanismChemicalPortStorageModel, MekanismChemicalPortStorageFactory> factory) {
        this.typeId = typeId;
        this.factory = factory;
    }

    /** One of the four chemical port types; only called with Mekanism loaded. */
    public static MMPortRegistry.PortType type(ResourceLocation id, Function<MekanismChemicalPortStorageModel, MekanismChemicalPortStorageFactory> factory) {
        return new MMPortRegistry.PortType(new MekanismChemicalPortParser(id, factory), MekanismChemicalPortBlockEntity::new,
            MekanismChemicalPortBlockItem::new);
    }

    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        if (!o.has("capacity")) {
            throw new JsonParseException("Missing 'capacity'");
        }
        // A capacity of 0 or less is rejected next, so every tank a parsed factory builds holds at
        // least 1 mB.
        long capacity = o.get("capacity").getAsLong();
        if (capacity < 1) {
            throw new JsonParseException("'capacity' must be at least 1");
        }
        return factory.apply(new MekanismChemicalPortStorageModel(typeId, capacity));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        ResourceLocation chemical = ParserUtils.parseId(o, "chemical");
        // The chemical is checked against Mekanism's chemical registry when the recipe is parsed,
        // so an unknown id fails here with the id in the message.
        if (!MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemical)) {
            throw new JsonParseException("Unknown chemical: " + chemical);
        }
        return new MekanismChemicalPortIngredient(typeId, chemical, AmountRange.parse(o, "amount"));
    }
}
