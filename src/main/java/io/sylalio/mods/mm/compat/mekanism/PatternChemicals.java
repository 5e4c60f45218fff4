package io.sylalio.mods.mm.compat.mekanism;

import io.sylalio.mods.mm.cap.MekCapabilities;
import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorage;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.chemical.MekanismChemicalPortStorageModel;
import io.sylalio.mods.mm.port.mekanism.gas.MekanismGasPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.infuse.MekanismInfusePortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.pigment.MekanismPigmentPortStorageFactory;
import io.sylalio.mods.mm.port.mekanism.slurry.MekanismSlurryPortStorageFactory;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.chemical.IChemicalTank;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern Port handling for Mekanism chemicals (gas/slurry/pigment/infusion; one chemical kind
 * since Mekanism 1.21), built on MM's existing {@link MekanismChemicalPortStorageFactory} storages:
 * one tank per chemical kind.
 */
public final class PatternChemicals {
    private PatternChemicals() {}

    /**
     * Builds one tank of the given chemical kind with this capacity. Item and fluid kinds throw. The tank
     * names no port type, so ingredients of every chemical port type use it (patterns carry every chemical as GAS).
     */
    public static IPortStorage storageFor(PatternIngredient.Kind kind, long capacity) {
        MekanismChemicalPortStorageModel model = new MekanismChemicalPortStorageModel(null, capacity);
        MekanismChemicalPortStorageFactory factory = switch (kind) {
            case GAS -> new MekanismGasPortStorageFactory(model);
            case SLURRY -> new MekanismSlurryPortStorageFactory(model);
            case PIGMENT -> new MekanismPigmentPortStorageFactory(model);
            case INFUSION -> new MekanismInfusePortStorageFactory(model);
            default -> throw new IllegalArgumentException(kind + " isn't a chemical");
        };
        // onChange is a no-op for pattern storage.
        return factory.createPortStorage(() -> {});
    }

    /**
     * All or nothing: the insert is simulated first and only executed if the whole stack fits.
     * Returns false for non-chemical kinds.
     */
    public static boolean insert(IPortStorage storage, PatternIngredient chemical) {
        ChemicalStack stack = stack(chemical);
        if (stack == null) return false;
        // The storage must come from storageFor; any other storage type fails this cast.
        IChemicalTank tank = ((MekanismChemicalPortStorage) storage).chemicalTank;
        // The simulation returns the leftover, so any leftover means the stack wouldn't fit
        // completely.
        if (!tank.insert(stack, Action.SIMULATE, AutomationType.INTERNAL).isEmpty()) {
            return false;
        }
        tank.insert(stack, Action.EXECUTE, AutomationType.INTERNAL);
        return true;
    }

    @Nullable
    public static PatternIngredient contents(IPortStorage storage, PatternIngredient.Kind kind) {
        var tank = ((MekanismChemicalPortStorage) storage).chemicalTank;
        if (tank.isEmpty()) return null;
        ChemicalStack stack = tank.getStack();
        return new PatternIngredient(kind, stack.getTypeRegistryName(), stack.getAmount(), null);
    }

    /**
     * Removes up to amount. The removed stack is not returned to the caller.
     */
    public static void remove(IPortStorage storage, long amount) {
        ((MekanismChemicalPortStorage) storage).chemicalTank
                .extract(amount, Action.EXECUTE, AutomationType.INTERNAL);
    }

    /** Inserts into a neighbour's chemical capability; returns the amount accepted. */
    public static long give(BlockEntity target, Direction side,
            PatternIngredient chemical) {
        // Non-chemical kinds return 0 without querying the target.
        BlockCapability<IChemicalHandler, @Nullable Direction> cap = switch (chemical.kind()) {
            // Mekanism 1.21 has one capability for all chemical kinds.
            case GAS, INFUSION, PIGMENT, SLURRY -> MekCapabilities.CHEMICAL;
            default -> null;
        };
        ChemicalStack stack = stack(chemical);
        if (cap == null || stack == null) return 0;
        IChemicalHandler handler = target.getLevel().getCapability(cap, target.getBlockPos(), side);
        if (handler == null) return 0;
        // This executes without a simulation, so the neighbour may accept only part of the stack.
        ChemicalStack left = handler.insertChemical(stack, Action.EXECUTE);
        // For example, giving 1000 with 250 left over returns 750.
        return chemical.amount() - left.getAmount();
    }

    @Nullable
    static ChemicalStack stack(PatternIngredient chemical) {
        ResourceLocation id = chemical.id();
        return switch (chemical.kind()) {
            // One chemical registry since Mekanism 1.21.
            case GAS, SLURRY, PIGMENT, INFUSION -> new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.get(id), chemical.amount());
            default -> null;
        };
    }
}
