/*
 * Reads a fluid port's JSON settings into a storage factory and a fluid recipe entry into an
 * ingredient, and throws JsonParseException on bad input. parseStorage fills in defaults, checks
 * the tank grid and the capacity, then wraps them in a FluidPortStorageModel.
 * parseRecipeIngredient checks the fluid id against the fluid registry before it builds the
 * ingredient.
 */
package io.sylalio.mods.mm.port.fluid;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;
import io.sylalio.mods.mm.util.AmountRange;
import io.sylalio.mods.mm.util.ParserUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Fluid port settings {@code {"rows", "columns", "tankCapacity", "voidExcess", "priority"}} and fluid
 * ingredients {@code {"type": "mm:fluid", "fluid": id, "amount"}}.
 */
public class FluidPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        int rows = o.has("rows") ? o.get("rows").getAsInt() : 1;
        int columns = o.has("columns") ? o.get("columns").getAsInt() : 1;
        // Capacity has no default, unlike every other setting, so a port definition without it is
        // rejected.
        if (!o.has("tankCapacity")) {
            throw new JsonParseException("Missing 'tankCapacity'");
        }
        int tankCapacity = o.get("tankCapacity").getAsInt();
        boolean voidExcess = o.has("voidExcess") && o.get("voidExcess").getAsBoolean();
        int priority = o.has("priority") ? o.get("priority").getAsInt() : 0;
        // A missing rows or columns counts as 1, and the product is checked only after both are
        // known to be positive: 3 x 3 passes, while 2 x 5 fails.
        if (rows < 1 || columns < 1 || rows * columns > 9) {
            throw new JsonParseException("A fluid port has 1 to 9 tanks, not " + rows + " x " + columns);
        }
        if (tankCapacity < 1) {
            throw new JsonParseException("'tankCapacity' must be at least 1");
        }
        // voidExcess is captured as a constant supplier, which the storage and the factory read
        // through the model.
        return new FluidPortStorageFactory(new FluidPortStorageModel(rows, columns, tankCapacity, () -> voidExcess, priority));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        ResourceLocation fluid = ParserUtils.parseId(o, "fluid");
        // The id is checked at parse time, so a recipe naming an unregistered fluid fails to load.
        if (!BuiltInRegistries.FLUID.containsKey(fluid)) {
            throw new JsonParseException("Unknown fluid: " + fluid);
        }
        return new FluidPortIngredient(fluid, AmountRange.parse(o, "amount"));
    }
}
