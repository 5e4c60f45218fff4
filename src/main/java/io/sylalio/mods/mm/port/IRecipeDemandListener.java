package io.sylalio.mods.mm.port;

import io.sylalio.mods.mm.recipe.RecipeModel;

import org.jetbrains.annotations.Nullable;

/** A storage that wants to know which recipe its machine is trying, to ask its network for the right inputs. */
public interface IRecipeDemandListener {
    void setRecipeDemand(long gameTime, @Nullable RecipeModel recipe);
}
