// Stand-in for Jade: finds the @WailaPlugin classes among the mods' classes (one naming a mod loads only with
// that mod), calls their register methods (the client ones on the client), keeps the providers they added, and
// shows the tooltip of a block the player looks at: on the server the data providers for its block entity fill
// a tag, which reaches the client as bytes, where the component providers for its block write the lines.
package snownee.jade;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

public final class Jade implements IWailaCommonRegistration, IWailaClientRegistration {
    private record Accessor(@Nullable BlockEntity getBlockEntity, CompoundTag getServerData) implements BlockAccessor {
    }

    public final List<IWailaPlugin> plugins = new ArrayList<>();
    public final Map<IServerDataProvider<BlockAccessor>, Class<? extends BlockEntity>> dataProviders = new LinkedHashMap<>();
    public final Map<IBlockComponentProvider, Class<? extends Block>> componentProviders = new LinkedHashMap<>();

    private Jade() {
    }

    public static Jade start(List<Class<?>> classes, boolean client) {
        Jade jade = new Jade();
        for (Class<?> c : classes) {
            WailaPlugin plugin = c.getAnnotation(WailaPlugin.class);
            if (plugin == null || !plugin.value().isEmpty() && !ModList.get().isLoaded(plugin.value())) continue;
            try {
                jade.plugins.add((IWailaPlugin) c.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing Jade plugin " + c, e);
            }
        }
        jade.plugins.forEach(p -> p.register(jade));
        if (client) jade.plugins.forEach(p -> p.registerClient(jade));
        return jade;
    }

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> blockEntityClass) {
        dataProviders.put(provider, blockEntityClass);
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        componentProviders.put(provider, blockClass);
    }

    /** The lines Jade shows for the block at the position, the server's level answering its data request. */
    public List<Component> lookAt(Level server, Level client, BlockPos pos) {
        CompoundTag data = new CompoundTag();
        BlockEntity serverEntity = server.getBlockEntity(pos);
        if (serverEntity != null) {
            Accessor asked = new Accessor(serverEntity, data);
            dataProviders.forEach((provider, type) -> {
                if (type.isInstance(serverEntity)) provider.appendServerData(data, asked);
            });
        }
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        wire.writeNbt(data);
        Accessor seen = new Accessor(client.getBlockEntity(pos), wire.readNbt());
        Block block = client.getBlockState(pos).getBlock();
        List<Component> lines = new ArrayList<>();
        IPluginConfig config = new IPluginConfig() {
        };
        componentProviders.forEach((provider, type) -> {
            if (type.isInstance(block)) provider.appendTooltip(lines::add, seen, config);
        });
        return lines;
    }
}
