/*
 * Fills NeoForge's capability registration on the mod bus. Every port definition from
 * MMPortRegistry has its block entity type looked up, and each capability in the combined list is
 * registered on it; the answer always comes from that port's storage at query time. Pattern ports
 * then register their own capabilities, and the multiblock tool item gets an energy storage.
 */
package io.sylalio.mods.mm.cap;

import io.sylalio.mods.mm.compat.MMCompat;
import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.tool.ToolEnergy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/** The block capabilities ports offer (each port's storage says which it has), and the multiblock tool's energy. */
@EventBusSubscriber(modid = "mm", bus = EventBusSubscriber.Bus.MOD)
public final class MMCapabilities {
    public static final BlockCapability<IItemHandler, @Nullable Direction> ITEM = Capabilities.ItemHandler.BLOCK;
    public static final BlockCapability<IFluidHandler, @Nullable Direction> FLUID = Capabilities.FluidHandler.BLOCK;
    public static final BlockCapability<IEnergyStorage, @Nullable Direction> ENERGY = Capabilities.EnergyStorage.BLOCK;

    private static final List<BlockCapability<?, @Nullable Direction>> PORT_CAPABILITIES = List.of(ITEM, FLUID, ENERGY);

    private MMCapabilities() {
    }

    /** Ports offer NeoForge's capabilities, and those of the other mods that are loaded. */
    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // A fresh copy, since the constant is an immutable List.of and the loaded mods'
        // capabilities are appended to it.
        List<BlockCapability<?, @Nullable Direction>> capabilities = new ArrayList<>(PORT_CAPABILITIES);
        capabilities.addAll(MMCompat.portCapabilities());
        for (PortModel port : MMPortRegistry.ports()) {
            // Cast needed because the group's block entity supplier is not typed as
            // AbstractPortBlockEntity.
            @SuppressWarnings("unchecked")
            BlockEntityType<AbstractPortBlockEntity> type = (BlockEntityType<AbstractPortBlockEntity>) MMPortRegistry.group(port).getBe().get();
            for (BlockCapability<?, @Nullable Direction> capability : capabilities) {
                // Every port type gets every capability; which ones actually work is decided by
                // the port's storage, not here.
                register(event, capability, type);
            }
        }
        PatternPortBlockEntity.registerCapabilities(event);
        // The capacity is read from the common config each time the capability is built, so a
        // config change applies to later lookups.
        event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, context) ->
            new ToolEnergy(stack, MMConfigSetup.COMMON.toolEnergyCapacity.get()), MMRegisters.MULTIBLOCK_TOOL.get());
    }

    /**
     * Binding T ties the capability's type to the lambda's result, which a wildcard capability
     * could not type-check.
     */
    private static <T> void register(RegisterCapabilitiesEvent event, BlockCapability<T, @Nullable Direction> capability,
                                     BlockEntityType<AbstractPortBlockEntity> type) {
        event.registerBlockEntity(capability, type, (be, side) -> be.getStorage().getCapability(capability));
    }
}
