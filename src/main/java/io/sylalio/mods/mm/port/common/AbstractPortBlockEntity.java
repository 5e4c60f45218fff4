package io.sylalio.mods.mm.port.common;

import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortBlockEntity;
import io.sylalio.mods.mm.port.IPortStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed port. It ticks through its block's ticker, saves its storage with the world, sends it to
 * clients when it changed, and opens its menu.
 */
public abstract class AbstractPortBlockEntity extends BlockEntity implements IPortBlockEntity, MenuProvider {
    /** The game time of the last tick that ran, so a port runs once per tick however often it is ticked. */
    protected long lastTick = -1;
    private boolean changed;

    public AbstractPortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public abstract IPortStorage getStorage();

    public abstract boolean isInput();

    public abstract PortModel getModel();

    public void tick() {
        lastTick = level.getGameTime();
        // Clients hear of a change once per tick at most, however many changes the tick made.
        if (changed && !level.isClientSide()) {
            changed = false;
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("storage", getStorage().save(new CompoundTag(), registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        getStorage().load(tag.getCompound("storage"), registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
