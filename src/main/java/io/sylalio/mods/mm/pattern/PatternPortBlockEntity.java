package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.compat.ae2.pattern.PatternPortCraftingMachine;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.networklink.NetworkLink;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.structure.MachineLinks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

// Exposes the port to AE2 as a crafting machine while the network link is available,
// finds the machine the port belongs to and resolves pushed patterns to its recipes.
public class PatternPortBlockEntity extends BlockEntity {

    /**
     * One second at 20 ticks per second.
     */
    private static final int REFRESH_TICKS = 20;

    @Nullable
    private BlockPos controllerPos;
    /**
     * Any game time is >= Long.MIN_VALUE, so the first machine() call always searches.
     */
    private long refreshAt = Long.MIN_VALUE;
    @Nullable
    private PatternStartResult lastResult;
    private boolean noRecipe;
    // Why no recipe matched, kept for display. Cleared by setLastResult.
    @Nullable
    private PatternMismatch noRecipeWhy;
    // Matched recipe id per (pattern, structure), cleared when the recipe generation moves.
    private final Map<List<Object>, Optional<ResourceLocation>> recipeByPattern = new HashMap<>();
    /**
     * Starts at -1, so the first recipeFor call clears the cache unless the generation is also -1.
     */
    private int recipeGeneration = -1;

    public PatternPortBlockEntity(BlockPos pos, BlockState state) {
        super(MMRegisters.PATTERN_PORT_BE.get(), pos, state);
    }

    // Resolve the machine the port is currently a part of. The controller position is
    // looked up again at most every REFRESH_TICKS ticks.
    @Nullable
    public MachineControllerBlockEntity machine() {
        // Client-side and level-less entities always resolve to no machine.
        if (!(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        // Example: a call at tick 100 searches and sets refreshAt to 120. Calls through tick 119
        // reuse controllerPos.
        long now = serverLevel.getGameTime();
        if (now >= refreshAt) {
            refreshAt = now + REFRESH_TICKS;
            var found = MachineLinks.find(serverLevel, getBlockPos());
            controllerPos = found == null ? null : found.getBlockPos();
        }
        // The controller is re-read on every call, so a removed controller, or one without a
        // structure, gives null at once, even between refreshes.
        if (controllerPos != null
                && serverLevel.getExistingBlockEntity(controllerPos) instanceof MachineControllerBlockEntity controller
                && controller.getStructure() != null) {
            return controller;
        }
        return null;
    }

    // The last pattern start outcome.
    @Nullable
    public PatternStartResult lastResult() {
        return lastResult;
    }

    public void setLastResult(@Nullable PatternStartResult result) {
        // A result and the no-recipe state exclude each other: setting one clears the other.
        this.lastResult = result;
        this.noRecipe = false;
        this.noRecipeWhy = null;
    }

    // True after setNoRecipe until a result is set again.
    public boolean lastHadNoRecipe() {
        return noRecipe;
    }

    // Record that no pattern can run here, keeping the reason if known.
    public void setNoRecipe(@Nullable PatternMismatch why) {
        this.lastResult = null;
        this.noRecipe = true;
        this.noRecipeWhy = why;
    }

    @Nullable
    public PatternMismatch noRecipeWhy() {
        return noRecipeWhy;
    }

    // Why a pattern matches none of the recipes for this machine's structure.
    @Nullable
    public PatternMismatch explainNoRecipe(MachineControllerBlockEntity machine, PatternSpec spec) {
        // machine.getStructure() must be non-null; machine() only returns controllers where it is.
        return PatternRecipeMatcher.explain(
                MachineRecipeManager.getRecipeForStructureIds(List.of(machine.getStructure().id())), spec);
    }

    // The recipe matching a pattern for this machine's structure, if any. Resolved once per
    // (pattern, structure) and cached until the recipe generation changes.
    @Nullable
    public RecipeModel recipeFor(Object pattern, MachineControllerBlockEntity machine, PatternSpec spec) {
        // A new recipe generation throws away all cached matches.
        if (recipeGeneration != MachineRecipeManager.generation) {
            recipeByPattern.clear();
            recipeGeneration = MachineRecipeManager.generation;
        }
        ResourceLocation structure = machine.getStructure().id();
        // The key relies on the pattern's equals and hashCode, and List.of rejects null, so
        // pattern must be non-null. A miss is cached as empty, so a failing pattern is not
        // re-matched until the generation changes.
        Optional<ResourceLocation> id = recipeByPattern.computeIfAbsent(List.of(pattern, structure), key ->
                Optional.ofNullable(PatternRecipeMatcher.match(
                        MachineRecipeManager.getRecipeForStructureIds(List.of(structure)), spec))
                        .map(RecipeModel::id));
        // Only the id is cached. The model is looked up on each call, and an id absent from
        // RECIPES gives null.
        return id.map(MachineRecipeManager.RECIPES::get).orElse(null);
    }

    // Pattern ports are AE2 crafting machines only while the network link is available; without
    // it nothing of AE2 is named, so none of its classes load.
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        if (NetworkLink.AVAILABLE) {
            PatternPortCraftingMachine.register(event);
        }
    }
}
