/*
 * Keeps the JEI runtime that setRuntime supplies and uses it to open the recipes GUI on a port's
 * item or fluid. show first checks canShow, then builds a focus of the matching ingredient type
 * for the chosen role and opens it.
 */
package io.sylalio.mods.mm.compat.jei;

import io.sylalio.mods.mm.port.PortContent;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import org.jetbrains.annotations.Nullable;

/**
 * Opens JEI's recipe view focused on a port's content. Does nothing while no
 * JEI runtime is available.
 */
public final class JeiRecipeLookup {

    /**
     * Null until setRuntime is called with a runtime, and again after it is called with null.
     */
    @Nullable
    private static IJeiRuntime runtime;

    private JeiRecipeLookup() {
    }

    static void setRuntime(@Nullable IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    /** Only non-empty items and fluids have a JEI ingredient to focus on. */
    public static boolean canShow(PortContent content) {
        // Any other port kind has no JEI ingredient here, so it cannot be shown.
        return switch (content.kind()) {
            case ITEM -> !content.item().isEmpty();
            case FLUID -> !content.fluid().isEmpty();
            default -> false;
        };
    }

    /** @return false without a JEI runtime, or for content JEI has no
     *          ingredient for. */
    public static boolean show(PortContent content, boolean uses) {
        if (runtime == null || !canShow(content)) {
            return false;
        }
        // uses=true asks for recipes that take the content as input; false asks for recipes that
        // produce it.
        RecipeIngredientRole role = uses ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT;
        IFocusFactory factory = runtime.getJeiHelpers().getFocusFactory();
        // Items are focused as a count-1 copy so the port's own stack is left untouched; fluids
        // are passed as they are.
        IFocus<?> focus = content.kind() == PortContent.Kind.ITEM
                ? factory.createFocus(role, VanillaTypes.ITEM_STACK, content.item().copyWithCount(1))
                : factory.createFocus(role, NeoForgeTypes.FLUID_STACK, content.fluid());
        runtime.getRecipesGui().show(focus);
        return true;
    }
}
