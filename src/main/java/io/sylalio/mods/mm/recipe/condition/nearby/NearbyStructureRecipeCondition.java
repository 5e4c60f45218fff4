/*
 * Gates a recipe on how many formed machines of another structure type stand near this one. parse
 * reads the structure id and the optional radius and min. canRun passes the id and radius to the
 * context's nearby lookup and compares the count with min. describe shows min, the structure's
 * name and the radius. Nothing is consumed, so canStart follows canRun.
 */
package io.sylalio.mods.mm.recipe.condition.nearby;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.RecipeConditionContext;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Requires enough instances of another structured machine type to be formed within {@code radius}
 * blocks of this one. {@code radius} defaults to 16; {@code min} defaults to 1.
 */
public class NearbyStructureRecipeCondition implements IRecipeCondition {

    private final ResourceLocation structureId;
    private final int radius;
    private final int min;

    public NearbyStructureRecipeCondition(ResourceLocation structureId, int radius, int min) {
        this.structureId = structureId;
        this.radius = radius;
        this.min = min;
    }

    public static IRecipeCondition parse(JsonObject json) {
        // tryParse returns null for a malformed id, which is turned into an error here so the
        // recipe fails at load.
        ResourceLocation id = ResourceLocation.tryParse(json.get("structure").getAsString());
        if (id == null)
            throw new IllegalArgumentException("Invalid structure id in mm:nearby_structure: " + json.get("structure"));
        int radius = json.has("radius") ? json.get("radius").getAsInt() : 16;
        int min = json.has("min") ? json.get("min").getAsInt() : 1;
        return new NearbyStructureRecipeCondition(id, radius, min);
    }

    @Override
    public boolean canRun(RecipeConditionContext ctx) {
        // A context built with the three-argument constructor has no lookup, so the count is
        // skipped.
        if (ctx.nearby() == null)
            return true; // no nearby-machine lookup: treated as satisfied
        // Example: with the defaults, min 1 and radius 16, a count of 0 fails and a count of 1
        // passes.
        return ctx.nearby().count(structureId, radius) >= min;
    }

    @Override
    public Component describe() {
        // An id missing from STRUCTURES still gets a description, using the raw id text as the
        // name.
        StructureModel structure = StructureManager.STRUCTURES.get(structureId);
        Component name = structure != null
                ? structure.displayName()
                : Component.literal(structureId.toString());
        return Component.translatable("jei.mm.condition.nearby_structure", min, name, radius);
    }
}
