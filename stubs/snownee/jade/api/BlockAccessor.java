// Stand-in for Jade's BlockAccessor: the block the player looks at, on the side asked, with the server's data.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public interface BlockAccessor {
    @Nullable
    BlockEntity getBlockEntity();

    CompoundTag getServerData();
}
