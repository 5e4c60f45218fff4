// Stand-in for Jade's IWailaClientRegistration: where a plugin adds the providers that write tooltip lines.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
