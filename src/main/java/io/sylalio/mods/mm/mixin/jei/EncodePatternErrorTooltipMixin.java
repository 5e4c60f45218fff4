/*
 * Lets only one tooltip appear for AE2's encode-pattern transfer error, depending on the installed
 * JEI version. The version is checked once, when the class loads, and stored in
 * JEI_HAS_BUTTON_TOOLTIP. Below that version, the redirect passes AE2's own hover-text call
 * straight through and getTooltip adds nothing. At or above it, the redirect draws nothing and
 * getTooltip supplies the encoding tooltip through JEI's tooltip builder. Both paths read the same
 * flag, so exactly one of them draws.
 */
package io.sylalio.mods.mm.mixin.jei;

import appeng.integration.modules.jei.JEIPlugin;
import appeng.integration.modules.jeirei.TransferHelper;

import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Hand-off for AE2's "encode unavailable" button tooltip. Older JEI renders the raw
 * {@code showError} tooltip AE2 draws; newer JEI already adds its own button tooltip via
 * {@code getTooltip}, so AE2's must be suppressed to avoid a double tooltip.
 */
@Pseudo
@Mixin(targets = "appeng.integration.modules.jei.transfer.EncodePatternTransferHandler$ErrorRenderer", remap = false)
public abstract class EncodePatternErrorTooltipMixin implements IRecipeTransferError {

    /** JEI version that added the encode button tooltip ({@code getTooltip(ITooltipBuilder)}, JEI 19.5.4 for 1.21). */
    private static final boolean JEI_HAS_BUTTON_TOOLTIP = mm$jeiAtLeast("19.5.4");

    /**
     * These are the error renderer's own slots; whether the list is empty chooses the kind of
     * encoding tooltip.
     */
    @Shadow @Final private List<IRecipeSlotView> craftableSlots;

    /**
     * Older JEI only: keep AE2 drawing its tooltip. On newer JEI AE2's render is skipped,
     * leaving only {@link #getTooltip} to draw.
     */
    @Redirect(
            method = "showError",
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lappeng/integration/modules/jei/JEIPlugin;drawHoveringText(Lnet/minecraft/client/gui/GuiGraphics;Ljava/util/List;II)V"
            )
    )
    private void mm$leaveTooltipToJei(GuiGraphics guiGraphics, List<Component> lines, int mouseX, int mouseY) {
        // When the flag is false, the redirect keeps AE2's original draw call with the same
        // arguments. When it is true, the call is dropped, so AE2 draws no tooltip.
        if (!JEI_HAS_BUTTON_TOOLTIP) {
            JEIPlugin.drawHoveringText(guiGraphics, lines, mouseX, mouseY);
        }
    }

    /** Newer JEI only: the encode button's hover tooltip, offered to the plugin as {@code getTooltip}. */
    public void getTooltip(ITooltipBuilder tooltip) {
        if (JEI_HAS_BUTTON_TOOLTIP) {
            // The argument is true when at least one craftable slot exists; an empty list passes
            // false.
            tooltip.addAll(TransferHelper.createEncodingTooltip(!craftableSlots.isEmpty()));
        }
    }

    /** True when JEI ships at least {@code minVersion}; false when absent. */
    private static boolean mm$jeiAtLeast(String minVersion) {
        // When no mod has the id "jei", the Optional is empty and the result is false. A missing
        // JEI therefore leaves AE2's own tooltip path active. Otherwise the installed version is
        // compared as a Maven artifact version, and any result of zero or more counts.
        return ModList.get().getModContainerById("jei")
                .map(mod -> mod.getModInfo().getVersion().compareTo(new DefaultArtifactVersion(minVersion)) >= 0)
                .orElse(false);
    }
}
