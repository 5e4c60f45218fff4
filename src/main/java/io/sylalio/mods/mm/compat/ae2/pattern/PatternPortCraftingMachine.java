/*
 * Adapts a pattern port block entity to AE2's crafting machine capability. When AE2 pushes a
 * pattern, the pattern is converted through Ae2PatternSpecs and the port finds a matching recipe
 * on its machine. The caller's inputs then fill a PatternBuffer, and the machine is asked to run
 * it. Every outcome, success or failure, is recorded on the port through setLastResult or
 * setNoRecipe.
 */
package io.sylalio.mods.mm.compat.ae2.pattern;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.pattern.PatternBuffer;
import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.pattern.PatternSpec;
import io.sylalio.mods.mm.pattern.PatternStartResult;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.setup.MMRegisters;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Exposes a Pattern Port's chosen recipe as an AE2 crafting machine. */
public final class PatternPortCraftingMachine implements ICraftingMachine {
    private final PatternPortBlockEntity port;

    private PatternPortCraftingMachine(PatternPortBlockEntity port) {
        this.port = port;
    }

    public static ICraftingMachine capabilityFor(PatternPortBlockEntity port) {
        return new PatternPortCraftingMachine(port);
    }

    /** Every pattern port is a crafting machine on each side. */
    public static void register(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so every face returns the same kind of wrapper around the
        // port.
        event.registerBlockEntity(AECapabilities.CRAFTING_MACHINE, MMRegisters.PATTERN_PORT_BE.get(), (port, side) -> capabilityFor(port));
    }

    @Override
    public PatternContainerGroup getCraftingMachineInfo() {
        return new PatternContainerGroup(AEItemKey.of(MMRegisters.PATTERN_PORT_ITEM.get()),
                Component.translatable("block.mm.pattern_port"), List.of());
    }

    @Override
    public boolean pushPattern(IPatternDetails details, KeyCounter[] callerInputs, Direction ejectionDirection) {
        // A null machine means the port has no formed machine, so the push is refused with
        // NOT_FORMED.
        MachineControllerBlockEntity machine = port.machine();
        if (machine == null) {
            port.setLastResult(PatternStartResult.NOT_FORMED);
            return false;
        }

        PatternSpec spec = Ae2PatternSpecs.spec(details);
        RecipeModel recipe = spec == null ? null : port.recipeFor(details.getDefinition(), machine, spec);
        if (recipe == null) {
            // A null spec means some key has no MM form, so unsupported names that key. Otherwise
            // the port explains why no recipe matched the spec.
            port.setNoRecipe(spec == null
                    ? Ae2PatternSpecs.unsupported(details)
                    : port.explainNoRecipe(machine, spec));
            return false;
        }

        PatternBuffer buffer = PatternBuffer.forRun(spec, recipe);
        for (KeyCounter input : callerInputs) {
            for (Object2LongMap.Entry<AEKey> stack : input) {
                PatternIngredient ingredient = Ae2PatternSpecs.ingredient(stack.getKey(), stack.getLongValue());
                // One key that can't be converted or doesn't fit fails the whole push. The buffer
                // is local and not yet handed to the machine, so nothing is started.
                if (ingredient == null || !buffer.insert(ingredient)) {
                    port.setLastResult(PatternStartResult.MISSING_INPUTS);
                    return false;
                }
            }
        }

        // Output goes to the neighbour in the ejection direction, entering through its facing
        // side. For example, NORTH targets the block north of the port, through that block's SOUTH
        // face.
        PatternStartResult result = machine.startPatternRun(recipe, buffer,
                port.getBlockPos().relative(ejectionDirection), ejectionDirection.getOpposite());
        port.setLastResult(result);
        // AE2 sees success only when the run actually started.
        return result == PatternStartResult.STARTED;
    }

    @Override
    public boolean acceptsPlans() {
        // Plans are refused while no formed machine is attached, matching the NOT_FORMED check in
        // pushPattern.
        return port.machine() != null;
    }
}
