/*
 * Block entity for one lumen port. The constructor builds the lumen storage from the port model's
 * config, marks it as input or output, and wraps it in a network feature with the same direction.
 * Each server tick runs the base tick and then the feature, which requests lumen for input ports
 * and advertises held lumen for output ports. Removal takes the port's node off the lumen network,
 * and the menu and both storage accessors hand out this one storage instance.
 */
package io.sylalio.mods.mm.port.astral.lumen.register;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorage;
import io.sylalio.mods.mm.port.astral.lumen.feature.AstralLumenNetworkFeature;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AstralLumenPortBlockEntity extends AbstractPortBlockEntity {

    private final PortModel model;
    private final RegistryGroupHolder groupHolder;
    private final AstralLumenPortStorage storage;
    private final AstralLumenNetworkFeature feature;

    public AstralLumenPortBlockEntity(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(groupHolder.getBe().get(), pos, state);
        this.model = model;
        this.groupHolder = groupHolder;
        // The model's config must produce an AstralLumenPortStorage, or this cast throws
        // ClassCastException. setChanged is passed as the change callback, so every storage edit
        // marks the block entity dirty for saving.
        this.storage = (AstralLumenPortStorage) model.config().createPortStorage(this::setChanged);
        storage.setInput(model.input());
        // The feature gets the same input flag as the storage. That flag decides whether the
        // feature pulls from the network or registers a source node and advertises.
        this.feature = new AstralLumenNetworkFeature(storage, model.input());
    }

    @Override
    public IPortStorage getStorage() {
        return storage;
    }

    public AstralLumenPortStorage getLumenStorage() {
        return storage;
    }

    @Override
    public boolean isInput() {
        return model.input();
    }

    @Override
    public PortModel getModel() {
        return model;
    }

    @Override
    public @NotNull Component getDisplayName() {
        return Component.translatable("port.mm.astral_lumen.title");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int windowId, @NotNull Inventory inv, @NotNull Player player) {
        return new AstralLumenPortMenu(model, groupHolder, windowId, inv, this);
    }

    @Override
    public void tick() {
        // Returns early when there is no level yet or when lastTick already equals the current
        // game time. Otherwise the base tick runs first and the network feature second.
        if (level == null || lastTick == level.getGameTime()) return;
        super.tick();
        // Network work runs only on a server level. Client-side ticks stop after the base tick.
        if (level instanceof ServerLevel serverLevel) {
            feature.tick(serverLevel, getBlockPos());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // The port's node leaves the lumen network with the port.
        if (level instanceof ServerLevel serverLevel) {
            // detach does nothing when no node exists at this position. That is the case for input
            // ports, which never create one.
            AstralLumenNetworkFeature.detach(serverLevel, getBlockPos());
        }
    }

}
