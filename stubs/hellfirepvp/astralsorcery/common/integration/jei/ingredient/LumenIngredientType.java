// Stand-in for Astral Sorcery's JEI lumen ingredient type.
package hellfirepvp.astralsorcery.common.integration.jei.ingredient;

import hellfirepvp.astralsorcery.common.lumen.LumenStack;

import mezz.jei.api.ingredients.IIngredientType;

/**
 * Shared singleton telling JEI ingredients are LumenStacks.
 */
public final class LumenIngredientType implements IIngredientType<LumenStack> {
    public static final LumenIngredientType INSTANCE = new LumenIngredientType();

    @Override
    public Class<? extends LumenStack> getIngredientClass() {
        return LumenStack.class;
    }
}
