/*
 * Lets server scripts rewrite a flex recipe's output: it posts a FlexOutputEventJS holding the
 * recipe id, source, input and templated stack, and returns the result the listeners leave.
 */
package io.sylalio.mods.mm.compat.kjs;

import io.sylalio.mods.mm.compat.interop.MMInteropManager;
import io.sylalio.mods.mm.compat.kjs.event.FlexOutputEventJS;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Flex recipe outputs as server scripts' {@code MMEvents.flexOutput} listeners leave them. */
public class KubeJSFlexOutputs implements MMInteropManager.KubeJS {
    @Override
    public ItemStack resolveFlexOutput(ResourceLocation recipeId, String from, ItemStack input, ItemStack templated) {
        // With no listeners, the templated stack comes back without an event being built.
        if (!MMKubeJSEvents.FLEX_OUTPUT.hasListeners()) {
            return templated;
        }
        FlexOutputEventJS event = new FlexOutputEventJS(String.valueOf(recipeId), from, input, templated);
        MMKubeJSEvents.FLEX_OUTPUT.post(event);
        return event.getResult();
    }
}
