/*
 * Gates a recipe on an Astral Sorcery eclipse being in progress, either solar or lunar. The choice
 * is fixed by one boolean when the recipe is parsed. canRun asks the level's celestial event
 * handler for that eclipse on each check, and describe picks the matching translation key. Nothing
 * is consumed, so the interface defaults supply canStart and the start and finish hooks.
 */
package io.sylalio.mods.mm.recipe.condition.astral;

import com.google.gson.JsonObject;

import hellfirepvp.astralsorcery.common.constellation.level.CelestialEventHandler;
import hellfirepvp.astralsorcery.common.constellation.level.LevelSkyHandler;

import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.RecipeConditionContext;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Requires a solar or a lunar eclipse to be in progress.
 */
public class AstralEclipseRecipeCondition implements IRecipeCondition {

    private final boolean solar;

    public AstralEclipseRecipeCondition(boolean solar) {
        this.solar = solar;
    }

    public static IRecipeCondition parse(JsonObject json) {
        // The value is lower-cased with the root locale, so "Solar" and "SOLAR" are both accepted.
        String eclipse = json.get("eclipse").getAsString().toLowerCase(Locale.ROOT);
        if (!eclipse.equals("solar") && !eclipse.equals("lunar")) {
            throw new RuntimeException("Unknown eclipse '" + eclipse + "', expected 'solar' or 'lunar'");
        }
        return new AstralEclipseRecipeCondition(eclipse.equals("solar"));
    }

    @Override
    public boolean canRun(RecipeConditionContext ctx) {
        // A level with no sky context counts as no eclipse, so the recipe cannot run there.
        return LevelSkyHandler.getContext(ctx.level())
                .map(sky -> {
                    CelestialEventHandler events = sky.getCelestialEventHandler();
                    return solar ? events.getSolarEclipse().isActiveNow() : events.getLunarEclipse().isActiveNow();
                })
                .orElse(false);
    }

    @Override
    public Component describe() {
        return Component.translatable(solar
                ? "jei.mm.condition.astral_eclipse.solar"
                : "jei.mm.condition.astral_eclipse.lunar");
    }
}
