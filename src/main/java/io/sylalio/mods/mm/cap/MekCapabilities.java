package io.sylalio.mods.mm.cap;

import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** Mekanism's chemical capability, which ports offer when their storage has it; only named with Mekanism loaded. */
public final class MekCapabilities {
    /** One capability for gases, infusions, pigments and slurries since Mekanism 1.21. */
    public static final BlockCapability<IChemicalHandler, @Nullable Direction> CHEMICAL = Capabilities.CHEMICAL.block();

    private MekCapabilities() {
    }
}
