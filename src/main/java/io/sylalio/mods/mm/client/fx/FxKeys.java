/*
 * Registers one key mapping on the mod bus and, on each client tick, turns every pending press
 * into a step to the next effect quality. The new value is written to the client config, saved,
 * and applied through FxSettings.refresh, and the player sees the quality's translated name in the
 * action bar.
 */
package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.platform.InputConstants;

import io.sylalio.mods.mm.config.MMClientConfig;
import io.sylalio.mods.mm.config.MMConfigSetup;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The effect quality hotkey: cycles the client quality setting. */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FxKeys {
    /**
     * Key code -1 leaves the mapping without a default key; IN_GAME limits it to play with no
     * screen open.
     */
    public static final KeyMapping QUALITY = new KeyMapping("key.mm.effect_quality",
        KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1,
        "key.categories.mm");

    private FxKeys() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(QUALITY);
    }

    @EventBusSubscriber(modid = "mm", value = Dist.CLIENT)
    public static final class Presses {
        private Presses() {
        }

        /** Cycles to the next quality, saves it to the client config and reports it. */
        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            // The loop drains every queued click, so two presses between ticks advance the quality
            // by two steps.
            while (QUALITY.consumeClick()) {
                ModConfigSpec.EnumValue<MMClientConfig.EffectQuality> value = MMConfigSetup.CLIENT.effectQuality;
                MMClientConfig.EffectQuality[] all = MMClientConfig.EffectQuality.values();
                // Ordinal plus one, modulo the count, wraps from the last quality back to the
                // first.
                MMClientConfig.EffectQuality next = all[(value.get().ordinal() + 1) % all.length];
                value.set(next);
                value.save();
                FxSettings.refresh();
                var player = Minecraft.getInstance().player;
                if (player != null) {
                    // The true argument shows the message in the action bar rather than in chat.
                    player.displayClientMessage(Component.translatable("message.mm.effect_quality",
                        Component.translatable("config.mm.quality." + next.name().toLowerCase(Locale.ROOT))), true);
                }
            }
        }
    }
}
