/*
 * Bundles the fluid volume, particle and effect visuals that the type class parses for a
 * structure, keeping each list in the order the entries appeared. validate passes load-time checks
 * to each visual, and none of them throw. snapshot works out, for each fluid volume, which fluid
 * to show and how full it is. effectFluids tracks the fluid each effect sees, handing back the
 * caller's own list when nothing changed. The static helpers find port block entities by layout
 * key at the rotated absolute positions of the controller's structure.
 */
package io.sylalio.mods.mm.structure.attachment.visuals;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;
import io.sylalio.mods.mm.port.IPortBlockEntity;
import io.sylalio.mods.mm.port.fluid.FluidPortStorage;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.StructureAttachment;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Display-only structure attachment holding fluid volume, particle and effect
 * visuals.
 */
@Getter
public class VisualsStructureAttachment extends StructureAttachment {
    private final List<FluidVolumeVisual> fluidVolumes;
    private final List<ParticleVisual> particles;
    /**
     * effectFluids pairs its result with this list by index, so the order of effects fixes the
     * slots.
     */
    private final List<EffectVisual> effects;

    public VisualsStructureAttachment(
        List<FluidVolumeVisual> fluidVolumes,
        List<ParticleVisual> particles,
        List<EffectVisual> effects
    ) {
        this.fluidVolumes = fluidVolumes;
        this.particles = particles;
        this.effects = effects;
    }

    @Override
    public ResourceLocation getId() {
        return Ref.StructureAttachments.VISUALS;
    }

    @Override
    public void validate(StructurePieceSetupMetadata meta) {
        var layout = meta.model().layout();
        for (var volume : fluidVolumes) {
            // A port key is optional; a non-null one must be a single-character key of the layout,
            // or a warning is logged.
            if (volume.getPort() != null && !VisualRegion.isKey(layout, volume.getPort())) {
                Ref.LOG.warn("Structure {}: fluid_volume port '{}' is not a key in the layout", meta.structureId(), volume.getPort());
            }
            volume.getRegion().validate(meta.structureId(), layout, "fluid_volume", "fluid");
        }
        for (var particle : particles) {
            particle.validate(meta.structureId(), layout);
        }
        for (var effect : effects) {
            effect.validate(meta.structureId(), layout);
        }
    }

    /**
     * Produces one state per fluid volume, in list order. A volume without a port reads every
     * input and output fluid storage of the recipe; one with a port reads only storages at blocks
     * placed with that key.
     */
    public List<FluidVolumeState> snapshot(Level level, BlockPos controllerPos, StructureModel structure, Rotation rotation, RecipeStorages storages) {
        var layout = structure.layout();
        var result = new ArrayList<FluidVolumeState>(fluidVolumes.size());
        for (var volume : fluidVolumes) {
            var tanks = volume.getPort() == null
                ? allFluidStorages(storages)
                : keyedFluidStorages(level, controllerPos, layout, rotation, volume.getPort());
            var fluid = FluidStack.EMPTY;
            // Every tank adds to capacity, but only tanks holding the first non-empty fluid found
            // add to amount. For example, 500 water in a 1000 tank plus 300 lava in a 1000 tank
            // gives water, amount 500, capacity 2000 and fill 0.25.
            long amount = 0, capacity = 0;
            for (var tank : tanks) {
                var handler = tank.getHandler();
                for (int i = 0; i < handler.getTanks(); i++) {
                    capacity += handler.getTankCapacity(i);
                    var stack = handler.getFluidInTank(i);
                    if (stack.isEmpty()) continue;
                    if (fluid.isEmpty()) {
                        // An amount-1 copy records which fluid it is without keeping the live tank
                        // stack.
                        fluid = stack.copyWithAmount(1);
                    }
                    if (FluidStack.isSameFluidSameComponents(fluid, stack)) {
                        amount += stack.getAmount();
                    }
                }
            }
            // Zero capacity gives a fill of 0 rather than a division by zero, and the fill is
            // capped at 1.
            float fill = capacity <= 0 ? 0 : (float) Math.min(1d, amount / (double) capacity);
            result.add(new FluidVolumeState(volume.relativeCells(layout, rotation), fluid, fill));
        }
        return result;
    }

    /**
     * The fluid `effect` visuals currently observe, slot by index. Returns
     * `current` itself when nothing changed.
     */
    public List<FluidStack> effectFluids(Level level, BlockPos controllerPos, StructureModel structure, Rotation rotation, List<FluidStack> current) {
        // When no effect has a port, it returns an empty list instead of current.
        boolean any = false;
        for (int i = 0; i < effects.size(); i++) {
            any |= effects.get(i).getPort() != null;
        }
        if (!any) {
            return List.of();
        }
        // current is reused only if its size matches. Otherwise null forces a fresh list of EMPTY
        // slots to be built.
        List<FluidStack> result = current.size() == effects.size() ? current : null;
        for (int i = 0; i < effects.size(); i++) {
            var fluid = firstFluid(level, controllerPos, structure.layout(), rotation, effects.get(i).getPort());
            var currentFluid = result == null ? FluidStack.EMPTY : result.get(i);
            // Copy on write: the first differing slot copies current, so a result identical to
            // current means nothing changed and callers can compare by reference.
            if (result == null || !FluidStack.isSameFluidSameComponents(currentFluid, fluid)) {
                if (result == current) {
                    result = new ArrayList<>(current);
                } else if (result == null) {
                    result = new ArrayList<>(effects.size());
                    for (int j = 0; j < effects.size(); j++) {
                        result.add(FluidStack.EMPTY);
                    }
                }
                // Slots hold EMPTY or an amount-1 copy, so amount changes alone never count as a
                // change.
                result.set(i, fluid.isEmpty() ? FluidStack.EMPTY : fluid.copyWithAmount(1));
            }
        }
        return result;
    }

    /**
     * True when any piece with the key sits at a port block entity with fluid storage; a null key
     * is always false.
     */
    public static boolean isFluidPort(Level level, BlockPos controllerPos, StructureLayout layout, Rotation rotation, @Nullable String key) {
        if (key == null) {
            return false;
        }
        for (var piece : layout.getRotatedPositionedPieces().get(rotation)) {
            if (key.equals(piece.piece().valueId())
                && level.getBlockEntity(piece.findAbsolutePos(controllerPos)) instanceof IPortBlockEntity port
                && port.getStorage() instanceof FluidPortStorage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans matching pieces in layout order and returns the first non-empty tank stack found.
     * effectFluids copies it before storing.
     */
    public static FluidStack firstFluid(Level level, BlockPos controllerPos, StructureLayout layout, Rotation rotation, @Nullable String key) {
        if (key == null) {
            return FluidStack.EMPTY;
        }
        for (var piece : layout.getRotatedPositionedPieces().get(rotation)) {
            if (!key.equals(piece.piece().valueId())) continue;
            if (!(level.getBlockEntity(piece.findAbsolutePos(controllerPos)) instanceof IPortBlockEntity port)) continue;
            if (!(port.getStorage() instanceof FluidPortStorage storage)) continue;
            var handler = storage.getHandler();
            for (int i = 0; i < handler.getTanks(); i++) {
                var stack = handler.getFluidInTank(i);
                if (!stack.isEmpty()) {
                    return stack;
                }
            }
        }
        return FluidStack.EMPTY;
    }

    /**
     * Compares slot by slot on fluid and components only, so lists differing only in amounts are
     * equal.
     */
    public static boolean sameFluids(List<FluidStack> left, List<FluidStack> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!FluidStack.isSameFluidSameComponents(left.get(i), right.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static List<FluidPortStorage> allFluidStorages(RecipeStorages storages) {
        // Input storages come first, then output storages.
        var result = new ArrayList<>(storages.getInputStorages(FluidPortStorage.class));
        result.addAll(storages.getOutputStorages(FluidPortStorage.class));
        return result;
    }

    /**
     * Collects every fluid port storage at positions placed with the key; the result is empty when
     * none match.
     */
    private static List<FluidPortStorage> keyedFluidStorages(Level level, BlockPos controllerPos, StructureLayout layout, Rotation rotation, String key) {
        var result = new ArrayList<FluidPortStorage>();
        for (var piece : layout.getRotatedPositionedPieces().get(rotation)) {
            if (!key.equals(piece.piece().valueId())) continue;
            if (!(level.getBlockEntity(piece.findAbsolutePos(controllerPos)) instanceof IPortBlockEntity port)) continue;
            if (!(port.getStorage() instanceof FluidPortStorage storage)) continue;
            result.add(storage);
        }
        return result;
    }
}
