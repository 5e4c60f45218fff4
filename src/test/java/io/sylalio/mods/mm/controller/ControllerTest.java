package io.sylalio.mods.mm.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.port.IPortBlockEntity;
import io.sylalio.mods.mm.port.item.ItemPortStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {
    private static final Path SAMPLE = Path.of("examples/sample");
    private static final BlockPos CONTROLLER = new BlockPos(10, 64, 10);
    /** The sample smelter's layers, bottom first, rows north to south; '@' is the controller. */
    private static final String[][] SMELTER = {{"BiB", "BBB", "BoB"}, {"BGB", "fFe", "B@B"}, {"BBB", "BGB", "BBB"}};

    @TempDir
    Path run;

    private Host host;

    private Host start() {
        return host = Host.start(Dist.DEDICATED_SERVER, run, List.of(SAMPLE));
    }

    /** Builds the sample smelter around the controller as drawn, and lets the controller check it. */
    private MachineControllerBlockEntity buildSmelter() {
        Map<Character, BlockState> blocks = Map.of(
            'B', Blocks.STONE_BRICKS.defaultBlockState(), 'G', Blocks.GLASS.defaultBlockState(),
            'F', Blocks.FURNACE.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH),
            'i', block("item_input"), 'o', block("item_output"), 'f', block("fluid_input"), 'e', block("energy_input"),
            '@', block("smelter_controller"));
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z < 3; z++) {
                for (int x = 0; x < 3; x++) {
                    host.placeBlock(at(x, y, z), blocks.get(SMELTER[y][z].charAt(x)));
                }
            }
        }
        host.tick();
        return (MachineControllerBlockEntity) host.serverLevel.getBlockEntity(CONTROLLER);
    }

    private static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.get(Ref.id(id)).defaultBlockState();
    }

    /** A cell of the drawing as a world position: the controller is drawn at x 1, layer 1, row 2. */
    private static BlockPos at(int x, int y, int z) {
        return CONTROLLER.offset(x - 1, y - 1, z - 2);
    }

    private <T> T storage(int x, int y, int z) {
        return (T) ((IPortBlockEntity) host.serverLevel.getBlockEntity(at(x, y, z))).getStorage();
    }

    @Test
    void buildingTheSampleSmelterFormsItAndBreakingABlockUnformsIt() {
        start();
        MachineControllerBlockEntity controller = buildSmelter();

        assertEquals(Ref.id("smelter"), controller.getStructure().id());
        assertEquals(ControllerState.IDLE, host.serverLevel.getBlockState(CONTROLLER).getValue(ControllerState.PROPERTY));
        assertEquals(1, controller.getStorages().getInputStorages(ItemPortStorage.class).size());

        host.breakBlock(at(0, 2, 0));
        for (int i = 0; i < 20; i++) {
            host.tick();
        }
        assertNull(controller.getStructure());
        assertEquals(List.of(at(0, 2, 0)), controller.getMissing());
        assertEquals(ControllerState.UNFORMED, host.serverLevel.getBlockState(CONTROLLER).getValue(ControllerState.PROPERTY));
    }

    @Test
    void aFormedSmelterRunsItsRecipeAndPutsTheOutputsAfterItsTicks() {
        start();
        MachineControllerBlockEntity controller = buildSmelter();
        ItemPortStorage in = storage(1, 0, 0);
        ItemPortStorage out = storage(1, 0, 2);
        in.getHandler().insertItem(0, new ItemStack(Items.IRON_INGOT, 2), false);
        host.serverLevel.getCapability(Capabilities.FluidHandler.BLOCK, at(0, 1, 1), null)
            .fill(new FluidStack(Fluids.LAVA, 1000), FluidAction.EXECUTE);
        host.serverLevel.getCapability(Capabilities.EnergyStorage.BLOCK, at(2, 1, 1), null).receiveEnergy(100000, false);

        host.tick();
        assertEquals(1, in.getHandler().getActualCount(0), "the run took its ingot");
        assertEquals(ControllerState.WORKING, host.serverLevel.getBlockState(CONTROLLER).getValue(ControllerState.PROPERTY));
        for (int i = 0; i < 120; i++) {
            host.tick();
        }
        assertTrue(out.getHandler().getActualCount(0) >= 9, "9 nuggets, and a chance of more");
        assertTrue(out.getHandler().getStackInSlot(0).is(Items.IRON_NUGGET));
        assertFalse(controller.getProcesses().isEmpty(), "the second ingot is running");
    }
}
