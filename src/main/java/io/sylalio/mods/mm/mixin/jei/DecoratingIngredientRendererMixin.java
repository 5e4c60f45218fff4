/*
 * Removes JEI's vanilla item count decorator from an item's decorator list, but only when the
 * wrapped renderer is a NoCountItemRenderer; every other renderer keeps JEI's list unchanged.
 */
package io.sylalio.mods.mm.mixin.jei;

import io.sylalio.mods.mm.compat.jei.NoCountItemRenderer;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * JEI always draws an item's vanilla stack count, even for items rendered through a custom
 * {@link mezz.jei.api.ingredients.IIngredientRenderer} that show no count. This suppresses the
 * default count decorator for those counting-free renderers.
 */
@Pseudo
@Mixin(targets = "mezz.jei.common.ingredients.DecoratingIngredientRenderer", remap = false)
public abstract class DecoratingIngredientRendererMixin {

    /**
     * The decorator is matched by its fully qualified class name, so this mixin does not need the
     * JEI library class on its compile path.
     */
    private static final String VANILLA_ITEM_DECORATOR = "mezz.jei.library.render.ItemStackDecorator";

    @Shadow @Final private IIngredientRenderer<?> delegate;

    /**
     * require = 0 lets the game load without failing when the targeted method is missing.
     */
    @Inject(method = "getDecorators", at = @At("RETURN"), cancellable = true, require = 0)
    private void mm$skipVanillaCount(CallbackInfoReturnable<List<?>> cir) {
        // Renderers other than NoCountItemRenderer return early, so their decorators stay
        // untouched.
        if (!(delegate instanceof NoCountItemRenderer)) {
            return;
        }

        var decorators = cir.getReturnValue();
        if (decorators.isEmpty()) {
            return;
        }

        // Exact name equality leaves subclasses and other decorators in place, keeping their
        // order.
        var filtered = decorators.stream()
                .filter(d -> !d.getClass().getName().equals(VANILLA_ITEM_DECORATOR))
                .toList();
        cir.setReturnValue(filtered);
    }
}
