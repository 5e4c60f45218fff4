// Stand-in for JEI's IIngredientHelper: names, identifies and copies the ingredients of one type.
package mezz.jei.api.ingredients;

import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IIngredientHelper<V> {
    IIngredientType<V> getIngredientType();

    String getDisplayName(V ingredient);

    String getUniqueId(V ingredient, UidContext context);

    ResourceLocation getResourceLocation(V ingredient);

    V copyIngredient(V ingredient);

    String getErrorInfo(@Nullable V ingredient);
}
