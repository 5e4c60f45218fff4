// Stand-in for PneumaticCraft's capabilities: the air handler of machines.
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public final class PNCCapabilities {
    public static final BlockCapability<IAirHandlerMachine, @Nullable Direction> AIR_HANDLER_MACHINE = BlockCapability.createSided(
        ResourceLocation.fromNamespaceAndPath("pneumaticcraft", "air_handler_machine"), IAirHandlerMachine.class);

    private PNCCapabilities() {
    }
}
