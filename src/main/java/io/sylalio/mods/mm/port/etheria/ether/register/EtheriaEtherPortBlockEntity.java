/*
 * Block entity for an Ether port: it creates its Ether storage from the port model's config, opens
 * the port menu, and on each tick moves Ether between the vessel slot and the accumulator. Storage
 * changes call setChanged, so the block entity is marked changed whenever stored Ether or the
 * vessel slot changes.
 */
package io.sylalio.mods.mm.port.etheria.ether.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.port.etheria.ether.EtheriaEtherPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EtheriaEtherPortBlockEntity extends AbstractPortBlockEntity {

    private final PortModel model;
    private final RegistryGroupHolder groupHolder;
    private final EtheriaEtherPortStorage storage;

    public EtheriaEtherPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState blockState) {
        super(groupHolder.getBe().get(), pos, blockState);
        this.model = model;
        this.groupHolder = groupHolder;
        // The cast assumes the model's config is an Ether storage factory; any other config type
        // fails here with a ClassCastException.
        this.storage = (EtheriaEtherPortStorage) model.config().createPortStorage(this::setChanged);
        // Without this the storage stays in its default output mode, filling the vessel instead of
        // draining it.
        this.storage.setInput(model.input());
    }

    @Override
    public IPortStorage getStorage() {
        return storage;
    }

    /** Typed accessor used by the screen to render the storage gauge. */
    public EtheriaEtherPortStorage getEtherStorage() {
        return storage;
    }

    @Override
    public boolean isInput() {
        return model.input();
    }

    @Override
    public PortModel getModel() {
        return this.model;
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.etheria_ether.title");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int pContainerId, @NotNull Inventory pPlayerInventory, @NotNull Player pPlayer) {
        return new EtheriaEtherPortMenu(model, this.groupHolder, pContainerId, pPlayerInventory, this);
    }

    /**
     * Ticks the vessel slot at most once per game tick.
     * Input ports drain the vessel into the port; output ports fill the vessel.
     */
    @Override
    public void tick() {
        // Returns before both the base tick and the vessel transfer when there is no level yet or
        // lastTick already equals the current game time.
        if (level == null || lastTick == level.getGameTime()) return;
        super.tick();
        storage.tickVessel();
    }
}
