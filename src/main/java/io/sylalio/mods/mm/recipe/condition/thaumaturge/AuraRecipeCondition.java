package io.sylalio.mods.mm.recipe.condition.thaumaturge;

import com.google.gson.JsonObject;
import com.leclowndu93150.thaumaturge.api.aura.AuraHelper;

import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.RecipeConditionContext;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Checks the aura at the controller position.
 *
 * <p>{@code maxFlux} is checked for the whole run. {@code minVis} only gates whether a run may
 * start: how much vis is in the aura at that moment. {@code vis} and {@code flux} are amounts the
 * run consumes and adds, moved all at once when it starts and finishes. Either can be left at zero
 * for a recipe that only tests the aura.
 */
public class AuraRecipeCondition implements IRecipeCondition {

    private final float minVis;
    private final float maxFlux;
    private final float vis;
    private final float flux;

    public AuraRecipeCondition(float minVis, float maxFlux, float vis, float flux) {
        this.minVis = minVis;
        this.maxFlux = maxFlux;
        this.vis = vis;
        this.flux = flux;
    }

    public static IRecipeCondition parse(JsonObject json) {
        // Negative values clamp to 0, which turns that part off. An absent maxFlux becomes
        // infinity, meaning no limit; canRun and describe test for exactly that value.
        float minVis = json.has("minVis") ? Math.max(0, json.get("minVis").getAsFloat()) : 0;
        float maxFlux = json.has("maxFlux") ? Math.max(0, json.get("maxFlux").getAsFloat()) : Float.POSITIVE_INFINITY;
        float vis = json.has("vis") ? Math.max(0, json.get("vis").getAsFloat()) : 0;
        float flux = json.has("flux") ? Math.max(0, json.get("flux").getAsFloat()) : 0;
        return new AuraRecipeCondition(minVis, maxFlux, vis, flux);
    }

    @Override
    public boolean canRun(RecipeConditionContext ctx) {
        // Without a position the aura cannot be read, so the check passes; with no flux limit the
        // lookup is skipped.
        if (ctx.pos() == null || maxFlux == Float.POSITIVE_INFINITY) {
            return true;
        }
        return AuraHelper.getFlux(ctx.level(), ctx.pos()) <= maxFlux;
    }

    @Override
    public boolean canStart(RecipeConditionContext ctx) {
        // Starting also requires canRun, so a run never starts above maxFlux.
        if (!canRun(ctx)) {
            return false;
        }
        BlockPos pos = ctx.pos();
        if (pos == null) {
            return true;
        }
        // minVis only reads the aura; nothing is drained for it.
        if (minVis > 0 && AuraHelper.getVis(ctx.level(), pos) < minVis) {
            return false;
        }
        // Simulated drain: start only if the full amount of vis is available.
        return vis <= 0 || AuraHelper.drainVis(ctx.level(), pos, vis, true) >= vis;
    }

    @Override
    public void onStart(RecipeConditionContext ctx) {
        // Only the server changes the aura. Vis for the whole run is taken once here, after
        // canStart checked by simulation that it was there.
        if (vis > 0 && ctx.pos() != null && !ctx.level().isClientSide()) {
            AuraHelper.drainVis(ctx.level(), ctx.pos(), vis, false);
        }
    }

    @Override
    public void onFinish(RecipeConditionContext ctx) {
        if (flux > 0 && ctx.pos() != null && !ctx.level().isClientSide()) {
            // Flux is added once, when the run finishes, not while it runs.
            AuraHelper.polluteAura(ctx.level(), ctx.pos(), flux, true);
        }
    }

    @Override
    public Component describe() {
        ArrayList<Component> parts = new ArrayList<>();
        if (vis > 0) {
            parts.add(Component.translatable("jei.mm.condition.aura.vis", format(vis)));
        }
        if (minVis > 0) {
            parts.add(Component.translatable("jei.mm.condition.aura.min_vis", format(minVis)));
        }
        if (maxFlux != Float.POSITIVE_INFINITY) {
            parts.add(Component.translatable("jei.mm.condition.aura.max_flux", format(maxFlux)));
        }
        if (flux > 0) {
            parts.add(Component.translatable("jei.mm.condition.aura.flux", format(flux)));
        }
        if (parts.isEmpty()) {
            return Component.translatable("jei.mm.condition.aura.any");
        }
        // Parts are joined with ", " in the order vis, min vis, max flux, flux.
        MutableComponent line = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                line.append(", ");
            }
            line.append(parts.get(i));
        }
        return line;
    }

    private static String format(float value) {
        // Whole values print without a fraction: 5.0 shows as "5", 2.5 as "2.5".
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }
}
