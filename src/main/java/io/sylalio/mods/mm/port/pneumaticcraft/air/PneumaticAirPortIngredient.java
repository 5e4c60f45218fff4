/*
 * A recipe ingredient for compressed air that carries an amount range and a minimum pressure. The
 * amount-based parent does the drawing and filling, and this class narrows it by refusing storages
 * below the pressure. It also supplies the JEI tooltip, the display name, the debug output and a
 * gauge for display.
 */
package io.sylalio.mods.mm.port.pneumaticcraft.air;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.port.common.AmountPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * Compressed air a recipe draws from the input ports that are at its pressure or above, or puts into the
 * output ports.
 */
public class PneumaticAirPortIngredient extends AmountPortIngredient<PneumaticAirPortStorage> {
    /**
     * In bar. A storage qualifies when its own pressure is at least this value.
     */
    private final float pressure;

    public PneumaticAirPortIngredient(AmountRange amount, float pressure) {
        super(amount, PneumaticAirPortStorage.class, Ref.Ports.PNEUMATIC_AIR);
        this.pressure = pressure;
    }

    @Override
    protected boolean canDrawFrom(PneumaticAirPortStorage storage) {
        // A port of volume 1000 holding 3000 mL is at 3.0 bar, so it qualifies for a pressure of
        // 2.5 but not for 3.5.
        return storage.getPressure() >= pressure;
    }

    /** JEI has no air ingredient, so the slot tells the amount and pressure. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
        // The tooltip shows the top of the amount range and the pressure.
        recipeSlot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable("gui.mm.port.pneumatic_air.amount",
            amount.max(), pressure)));
    }

    @Override
    public Component displayName() {
        return Component.translatable("port.mm.pneumatic_air.name");
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        // Adds the pressure to whatever the parent writes into json.
        super.debugInput(level, storages, json).addProperty("pressure", pressure);
        return json;
    }

    @Override
    public PortContent display() {
        // The gauge gets the amount's maximum as its value and 0 as its capacity.
        return PortContent.gauge(displayName(), PneumaticAirPortStorage.FILL_COLOR, amount.max(), 0, "mL");
    }
}
