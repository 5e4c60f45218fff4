package io.sylalio.mods.mm.cap;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;

import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/** Mekanism's chemical capability, which ports offer when their storage has it; only named with Mekanism loaded. */
public final class MekCapabilities {
    /** One capability for gases, infusions, pigments and slurries since Mekanism 1.21. */
    public static final BlockCapability<IChemicalHandler, @Nullable Direction> CHEMICAL = Capabilities.CHEMICAL.block();

    private MekCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        for (PortModel port : MMPortRegistry.ports()) {
            @SuppressWarnings("unchecked")
            BlockEntityType<AbstractPortBlockEntity> type = (BlockEntityType<AbstractPortBlockEntity>) MMPortRegistry.group(port).getBe().get();
            event.registerBlockEntity(CHEMICAL, type, (be, side) -> be.getStorage().getCapability(CHEMICAL));
        }
    }
}
