package io.sylalio.mods.mm.port.kinetic;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortParser;
import io.sylalio.mods.mm.port.IPortStorageFactory;

/**
 * Kinetic port settings {@code {"maxSpeed"}} (RPM, default 256) and kinetic ingredients
 * {@code {"type": "mm:create_kinetic", "speed"}}: the RPM an input port must turn at, or an output port is
 * set turning at.
 */
public class CreateKineticPortParser implements IPortParser {
    @Override
    public IPortStorageFactory parseStorage(JsonObject o) {
        return new CreateKineticPortStorageFactory(new CreateKineticPortStorageModel(o.has("maxSpeed") ? o.get("maxSpeed").getAsInt() : 256));
    }

    @Override
    public IPortIngredient parseRecipeIngredient(JsonObject o) {
        return new CreateKineticPortIngredient(Math.abs(o.get("speed").getAsFloat()));
    }
}
