package io.sylalio.mods.mm.compat.jei;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.compat.jei.ingredient.MMJeiIngredients;
import io.sylalio.mods.mm.compat.jei.ingredient.create.CreateRotationIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.create.CreateRotationIngredientRenderer;
import io.sylalio.mods.mm.compat.jei.ingredient.emc.EmcIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.emc.EmcIngredientRenderer;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.energy.EnergyIngredientRenderer;
import io.sylalio.mods.mm.compat.jei.ingredient.entity.EntityIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.entity.EntityIngredientRenderer;
import io.sylalio.mods.mm.compat.jei.ingredient.essentia.EssentiaIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.essentia.EssentiaIngredientRenderer;
import io.sylalio.mods.mm.compat.jei.ingredient.ether.EtherIngredientHelper;
import io.sylalio.mods.mm.compat.jei.ingredient.ether.EtherIngredientRenderer;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.RecipeModel;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * The mod's JEI plugin: its ingredient types, the machine recipe category with the loaded recipes (a flex
 * recipe as its pages), and the runtime that port screens look recipes up through. JEI finds it by its
 * annotation, so nothing of it loads without JEI.
 */
@JeiPlugin
public class MMJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = Ref.id("jei");
    /** The recipes as JEI shows them, read when the categories are registered. */
    private List<RecipeModel> recipes = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        // Only recipes hold these, so JEI's ingredient list gets none of them.
        registration.register(MMJeiIngredients.ENERGY, List.of(), new EnergyIngredientHelper(), new EnergyIngredientRenderer());
        registration.register(MMJeiIngredients.EMC, List.of(), new EmcIngredientHelper(), new EmcIngredientRenderer());
        registration.register(MMJeiIngredients.CREATE_ROTATION, List.of(), new CreateRotationIngredientHelper(), new CreateRotationIngredientRenderer());
        registration.register(MMJeiIngredients.ENTITY, List.of(), new EntityIngredientHelper(), new EntityIngredientRenderer());
        registration.register(MMJeiIngredients.ETHERIA_ETHER, List.of(), new EtherIngredientHelper(), new EtherIngredientRenderer());
        // Essentia draws through Thaumaturge, so only with it.
        if (ModList.get().isLoaded("thaumaturge")) {
            registration.register(MMJeiIngredients.THAUMATURGE_ESSENTIA, List.of(), new EssentiaIngredientHelper(), new EssentiaIngredientRenderer());
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        recipes = MachineRecipeManager.RECIPES.values().stream().flatMap(recipe -> FlexJeiPages.expand(recipe).stream()).toList();
        registration.addRecipeCategories(new MachineRecipeCategory(registration.getJeiHelpers(), recipes));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(MachineRecipeCategory.TYPE, recipes);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        JeiRecipeLookup.setRuntime(jeiRuntime);
    }

    @Override
    public void onRuntimeUnavailable() {
        JeiRecipeLookup.setRuntime(null);
    }
}
