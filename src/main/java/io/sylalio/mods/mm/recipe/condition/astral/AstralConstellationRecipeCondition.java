/*
 * Gates a machine recipe on one Astral Sorcery constellation being active in the level's sky.
 * parse reads the id and checks it when the recipe loads, canRun asks the level's sky context on
 * each check, and describe names the constellation for display. Nothing is consumed, so the
 * interface defaults make canStart equal canRun and leave the start and finish hooks empty.
 */
package io.sylalio.mods.mm.recipe.condition.astral;

import com.google.gson.JsonObject;

import hellfirepvp.astralsorcery.common.constellation.BaseConstellation;
import hellfirepvp.astralsorcery.common.constellation.level.LevelSkyHandler;

import io.sylalio.mods.mm.compat.astralsorcery.AstralSorceryNames;
import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.RecipeConditionContext;
import io.sylalio.mods.mm.util.ParserUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Requires one constellation to be currently active.
 */
public class AstralConstellationRecipeCondition implements IRecipeCondition {

    private final ResourceLocation constellation;

    public AstralConstellationRecipeCondition(ResourceLocation constellation) {
        this.constellation = constellation;
    }

    public static IRecipeCondition parse(JsonObject json) {
        ResourceLocation constellation = ParserUtils.parseId(json, "constellation");
        // Checked at parse time so an unknown constellation fails when the recipe loads.
        AstralSorceryNames.requireConstellation(constellation);
        return new AstralConstellationRecipeCondition(constellation);
    }

    @Override
    public boolean canRun(RecipeConditionContext ctx) {
        // The constellation object is looked up by id again on every check; only the id is stored.
        BaseConstellation cst = AstralSorceryNames.requireConstellation(constellation);
        // When getContext gives an empty Optional for the level, the condition fails rather than
        // passing.
        return LevelSkyHandler.getContext(ctx.level())
                .map(sky -> sky.getConstellationHandler().isCurrentlyActive(cst))
                .orElse(false);
    }

    @Override
    public Component describe() {
        return Component.translatable("jei.mm.condition.astral_constellation",
                AstralSorceryNames.constellation(constellation));
    }
}
