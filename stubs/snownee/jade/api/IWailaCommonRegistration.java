// Stand-in for Jade's IWailaCommonRegistration: where a plugin adds the providers that fill server data.
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass);
}
