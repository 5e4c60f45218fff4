package io.sylalio.mods.mm.compat.waila;

import io.sylalio.mods.mm.port.common.PortBlock;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** The mod's Jade plugin: Jade finds it by its annotation, so nothing of it loads without Jade. */
@WailaPlugin
public class MMJadePlugin implements IWailaPlugin {

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(PortComponentProvider.INSTANCE, PortBlock.class);
    }
}
