/*
 * Reads and checks the "texture" key of a layer's JSON, returning it as a resource id or throwing
 * with a message naming the layer.
 */
package io.sylalio.mods.mm.client.fx;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** Validated texture id for texture-backed layers. */
public final class FxTexture {
    private FxTexture() {
    }

    public static ResourceLocation required(JsonObject json, String layer) {
        if (!json.has("texture")) {
            throw new IllegalArgumentException(layer + " layer needs 'texture', e.g. \"mypack:textures/fx/flow.png\"");
        }

        // tryParse yields null rather than throwing for an invalid id, which the check below turns
        // into an error.
        ResourceLocation id = ResourceLocation.tryParse(json.get("texture").getAsString());

        if (id == null) {
            throw new IllegalArgumentException(layer + " 'texture' is not a valid id: " + json.get("texture").getAsString());
        }

        return id;
    }
}
