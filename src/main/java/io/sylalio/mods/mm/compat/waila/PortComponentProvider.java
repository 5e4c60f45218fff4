package io.sylalio.mods.mm.compat.waila;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.port.IPortBlockEntity;

import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade overlay for ports: what the port holds, one line per content as its storage describes it. A port's
 * storage reaches the client with its block entity, so no server data is asked for.
 */
public class PortComponentProvider implements IBlockComponentProvider {

    public static final ResourceLocation UID = Ref.id("port");

    public static final PortComponentProvider INSTANCE = new PortComponentProvider();

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (accessor.getBlockEntity() instanceof IPortBlockEntity port) {
            port.getStorage().describeContents().forEach(tooltip::add);
        }
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
