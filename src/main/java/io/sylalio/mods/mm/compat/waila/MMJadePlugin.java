/*
 * Registers the mod's Jade providers: pattern-port server data for PatternPortBlockEntity on the
 * common side, and on the client the port overlay for PortBlock and the pattern-port line for
 * PatternPortBlock.
 */
package io.sylalio.mods.mm.compat.waila;

import io.sylalio.mods.mm.pattern.PatternPortBlock;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.port.common.PortBlock;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** The mod's Jade plugin: Jade finds it by its annotation, so nothing of it loads without Jade. */
@WailaPlugin
public class MMJadePlugin implements IWailaPlugin {

    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(PatternPortDataProvider.INSTANCE, PatternPortBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(PortComponentProvider.INSTANCE, PortBlock.class);
        // The same PatternPortDataProvider instance registered on the common side also draws the
        // client line for pattern ports.
        registration.registerBlockComponent(PatternPortDataProvider.INSTANCE, PatternPortBlock.class);
    }
}
