// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag on its way to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        // Keeps only the position and tag; Minecraft's packet also carries the block entity's
        // type.
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(),
            blockEntity.getUpdateTag(blockEntity.getLevel().registryAccess()));
    }

    public BlockPos getPos() {
        return pos;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
