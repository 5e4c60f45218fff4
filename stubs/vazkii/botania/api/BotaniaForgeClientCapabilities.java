// Stand-in for Botania's client block capabilities on NeoForge: the wand HUD.
package vazkii.botania.api;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

import vazkii.botania.api.block.WandHUD;

public final class BotaniaForgeClientCapabilities {
    public static final BlockCapability<WandHUD, @Nullable Void> WAND_HUD = BlockCapability.createVoid(
        ResourceLocation.fromNamespaceAndPath("botania", "wand_hud"), WandHUD.class);

    private BotaniaForgeClientCapabilities() {
    }
}
