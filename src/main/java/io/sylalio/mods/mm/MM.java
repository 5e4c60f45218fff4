package io.sylalio.mods.mm;

import io.sylalio.mods.mm.config.MMConfigSetup;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * The mod's entry point. Registers what the mod owns; subscribers marked
 * {@code @EventBusSubscriber(modid = "mm")} are picked up on their own.
 */
@Mod("mm")
public final class MM {
    public MM(IEventBus modBus, ModContainer container) {
        MMConfigSetup.register(container);
        Ref.LOG.info("Machines mod starting");
    }
}
