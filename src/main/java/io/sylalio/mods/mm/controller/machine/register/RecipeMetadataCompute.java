/*
 * Derives a recipe's requirements by walking its consumed ingredient entries twice. The first pass
 * records which port types are needed. The second records specific item, fluid and chemical ids
 * and sets presence flags for ingredient kinds that have no id. Entries that are not
 * ConsumeRecipeIngredientEntry add nothing. Each id lookup is wrapped in a catch of Throwable, so
 * a failing lookup drops only that one value. Both passes feed a single RecipeMetadata.
 */
package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.botania.mana.BotaniaManaPortIngredient;
import io.sylalio.mods.mm.port.energy.EnergyPortIngredient;
import io.sylalio.mods.mm.port.fluid.FluidPortIngredient;
import io.sylalio.mods.mm.port.item.BaseItemPortIngredient;
import io.sylalio.mods.mm.port.item.SingleItemPortIngredient;
import io.sylalio.mods.mm.port.kinetic.CreateKineticPortIngredient;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortIngredient;
import io.sylalio.mods.mm.port.pneumaticcraft.air.PneumaticAirPortIngredient;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class RecipeMetadataCompute {
    /**
     * Derive port-type and itemId metadata from a RecipeModel by inspecting
     * the instantiated IPortIngredient types. Best-effort only: failing id
     * lookups are ignored.
     */
    public static RecipeMetadata computeRecipeMetadata(RecipeModel recipe) {
        // Sets collapse duplicates, so two inputs of the same fluid leave a single id.
        var requiredTypes = new HashSet<ResourceLocation>();
        var requiredItemIds = new HashSet<ResourceLocation>();
        var requiredFluidIds = new HashSet<ResourceLocation>();
        var requiredMekanismIds = new HashSet<ResourceLocation>();
        // Each flag stays false unless the second pass meets a matching ingredient.
        boolean needsEnergy = false;
        boolean needsMana = false;
        boolean needsPneumatic = false;
        boolean needsKinetic = false;
        boolean needsMekanismChemical = false;

        // First: set coarse port-type requirements
        for (var input : recipe.inputs().inputs()) {
            if (input instanceof ConsumeRecipeIngredientEntry cre) {
                var ingr = cre.getIngredient();
                // Branches are tried in order, so an ingredient matching several types lands only
                // in the first one that fits.
                if (ingr instanceof BaseItemPortIngredient) {
                    requiredTypes.add(Ref.Ports.ITEM);
                } else if (ingr instanceof FluidPortIngredient) {
                    requiredTypes.add(Ref.Ports.FLUID);
                } else if (ingr instanceof EnergyPortIngredient) {
                    requiredTypes.add(Ref.Ports.ENERGY);
                } else if (ingr instanceof BotaniaManaPortIngredient) {
                    requiredTypes.add(Ref.Ports.BOTANIA_MANA);
                } else if (ingr instanceof PneumaticAirPortIngredient) {
                    requiredTypes.add(Ref.Ports.PNEUMATIC_AIR);
                } else if (ingr instanceof CreateKineticPortIngredient) {
                    requiredTypes.add(Ref.Ports.CREATE_KINETIC);
                } else if (ingr instanceof MekanismChemicalPortIngredient mech) {
                    try {
                        ResourceLocation tid = mech.getTypeId();
                        if (tid != null) {
                            requiredTypes.add(tid);
                        }
                    } catch (Throwable ignored) {
                        // best-effort only
                    }
                }
            }
        }

        // Second: gather itemIds / fluidIds / mekanismChemicalIds and presence flags (do not early-return)
        for (var input : recipe.inputs().inputs()) {
            if (input instanceof ConsumeRecipeIngredientEntry cre) {
                var ingr = cre.getIngredient();
                // Item ingredients that are not SingleItemPortIngredient add no item id; they
                // contribute only the ITEM type from the first pass.
                if (ingr instanceof BaseItemPortIngredient) {
                    // If the ingredient is a single-item ingredient, try to extract the item id
                    if (ingr instanceof SingleItemPortIngredient single) {
                        try {
                            ResourceLocation id = single.getItemId();
                            if (id != null) requiredItemIds.add(id);
                        } catch (Throwable ignored) {}
                    }
                    // Keep existing Ref.Ports.ITEM in requiredTypes (set above)
                } else if (ingr instanceof FluidPortIngredient fp) {
                    // If the fluid id lookup fails or returns null, the FLUID type from the first
                    // pass still stands.
                    try {
                        var id = fp.getFluidId();
                        if (id != null) requiredFluidIds.add(id);
                    } catch (Throwable ignored) {}
                } else if (ingr instanceof EnergyPortIngredient) {
                    // Energy, mana, air and kinetic inputs record only a flag here; their port
                    // types were already added in the first pass.
                    needsEnergy = true;
                } else if (ingr instanceof BotaniaManaPortIngredient) {
                    needsMana = true;
                } else if (ingr instanceof PneumaticAirPortIngredient) {
                    needsPneumatic = true;
                } else if (ingr instanceof CreateKineticPortIngredient) {
                    needsKinetic = true;
                } else if (ingr instanceof MekanismChemicalPortIngredient mech) {
                    try {
                        // needsMekanismChemical is set once getChemicalId returns, even when it
                        // returns null. If the call throws, the flag stays false unless another
                        // chemical input sets it.
                        ResourceLocation chemId = mech.getChemicalId();
                        if (chemId != null) requiredMekanismIds.add(chemId);
                        needsMekanismChemical = true;
                    } catch (Throwable ignored) {}
                }
            }
        }

        // The sets are passed as built, so their contents are the combined result of both passes
        // over every input.
        return new RecipeMetadata(requiredTypes, requiredItemIds, requiredFluidIds, requiredMekanismIds, needsEnergy,
                needsMana, needsPneumatic, needsKinetic, needsMekanismChemical);
    }
}
