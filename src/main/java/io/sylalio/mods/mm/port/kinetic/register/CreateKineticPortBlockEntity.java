/*
 * Block entity for a kinetic port. On the server, an input port samples the block entities on all
 * six sides each tick and stores the signed speed of the fastest Create kinetic block it finds.
 * Output ports are never written here, so their speed is whatever recipe output last set.
 */
package io.sylalio.mods.mm.port.kinetic.register;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.StoragePortBlockEntity;
import io.sylalio.mods.mm.port.kinetic.CreateKineticPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/** An input port turns with the fastest Create block beside it. */
public class CreateKineticPortBlockEntity extends StoragePortBlockEntity<CreateKineticPortStorage> {
    public CreateKineticPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(model, groupHolder, pos, state);
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.create_kinetic.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        return new CreateKineticPortMenu(model, groupHolder, windowId, inv, this);
    }

    @Override
    public void tick() {
        // Returns early with no level or when lastTick already equals the current game time;
        // super.tick runs only past this check.
        if (level == null || lastTick == level.getGameTime()) {
            return;
        }
        super.tick();
        if (model.input() && !level.isClientSide()) {
            // Starting at 0 means no kinetic neighbour stores 0. Because the comparison is
            // strictly greater, a tie in magnitude keeps the side found first. Neighbours at +32
            // and -64 give -64.
            float speed = 0;
            for (Direction side : Direction.values()) {
                if (level.getBlockEntity(getBlockPos().relative(side)) instanceof KineticBlockEntity kinetic
                    && Math.abs(kinetic.getSpeed()) > Math.abs(speed)) {
                    speed = kinetic.getSpeed();
                }
            }
            // Called every tick, even when the speed is unchanged; the storage's setSpeed only
            // notifies on a real change.
            storage.setSpeed(speed);
        }
    }
}
