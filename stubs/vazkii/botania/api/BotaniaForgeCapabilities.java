// Stand-in for Botania's block capabilities on NeoForge: the mana receiver.
package vazkii.botania.api;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import vazkii.botania.api.mana.ManaReceiver;

/**
 * Only the mana receiver is declared here, while Botania's class holds more capabilities.
 */
public final class BotaniaForgeCapabilities {
    public static final BlockCapability<ManaReceiver, @Nullable Direction> MANA_RECEIVER = BlockCapability.createSided(
        ResourceLocation.fromNamespaceAndPath("botania", "mana_receiver"), ManaReceiver.class);

    private BotaniaForgeCapabilities() {
    }
}
