// Stand-in for JEI's JeiStarter and runtime: finds the @JeiPlugin classes among the mods' classes, calls their
// register methods in JEI's order (ingredients after JEI's own item and fluid types, categories, recipes, then
// the runtime), keeps what they registered, and serves the plugins its helpers, focus factory and recipes view.
package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.library.gui.RecipeLayoutBuilder;
import mezz.jei.library.gui.RecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class JeiStarter implements IJeiRuntime, IJeiHelpers, IIngredientManager, IFocusFactory {
    /** One registered ingredient type: every ingredient of it JEI lists, its helper (none for JEI's own) and renderer. */
    public record Ingredients<V>(Collection<V> all, @Nullable IIngredientHelper<V> helper, IIngredientRenderer<V> renderer) {
    }

    /** An ingredient in the role the player looks recipes up for. */
    public record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V value) implements IFocus<V> {
    }

    /** The focuses a recipe is laid out under. */
    public record Focuses(List<Focus<?>> focuses) implements IFocusGroup {
    }

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<IIngredientType<?>, Ingredients<?>> ingredients = new LinkedHashMap<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final RecipesGui recipesGui = new RecipesGui(this);

    private JeiStarter() {
    }

    /** Runs the plugins among the classes, as JEI does once the player joined a world. */
    public static JeiStarter start(List<Class<?>> classes) {
        JeiStarter jei = new JeiStarter();
        for (Class<?> c : classes) {
            if (!c.isAnnotationPresent(JeiPlugin.class)) continue;
            try {
                jei.plugins.add((IModPlugin) c.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing JEI plugin " + c, e);
            }
        }
        jei.add(VanillaTypes.ITEM_STACK, BuiltInRegistries.ITEM.stream().map(ItemStack::new).toList(), null, new ItemRenderer());
        jei.add(NeoForgeTypes.FLUID_STACK, BuiltInRegistries.FLUID.stream().map(f -> new FluidStack(f, 1000)).toList(), null, new FluidRenderer());
        IModIngredientRegistration ingredientRegistration = new IModIngredientRegistration() {
            @Override
            public <V> void register(IIngredientType<V> type, Collection<V> all, IIngredientHelper<V> helper, IIngredientRenderer<V> renderer) {
                jei.add(type, all, helper, renderer);
            }
        };
        jei.plugins.forEach(p -> p.registerIngredients(ingredientRegistration));
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... categories) {
                jei.categories.addAll(List.of(categories));
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return jei;
            }
        };
        jei.plugins.forEach(p -> p.registerCategories(categoryRegistration));
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> type, List<T> list) {
                if (jei.categories.stream().noneMatch(c -> c.getRecipeType().equals(type))) {
                    throw new IllegalArgumentException("no recipe category for " + type.uid());
                }
                jei.recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(list);
            }
        };
        jei.plugins.forEach(p -> p.registerRecipes(recipeRegistration));
        jei.plugins.forEach(p -> p.onRuntimeAvailable(jei));
        return jei;
    }

    private <V> void add(IIngredientType<V> type, Collection<V> all, @Nullable IIngredientHelper<V> helper, IIngredientRenderer<V> renderer) {
        if (ingredients.putIfAbsent(type, new Ingredients<>(List.copyOf(all), helper, renderer)) != null) {
            throw new IllegalArgumentException("ingredient type registered twice: " + type.getIngredientClass());
        }
    }

    /** The player leaves the world. */
    public void stop() {
        plugins.forEach(IModPlugin::onRuntimeUnavailable);
    }

    /** Lays a recipe out as its category does when JEI shows it. */
    @SuppressWarnings("unchecked")
    public <T> RecipeLayoutBuilder layout(IRecipeCategory<T> category, Object recipe, IFocusGroup focuses) {
        RecipeLayoutBuilder builder = new RecipeLayoutBuilder();
        category.setRecipe(builder, (T) recipe, focuses);
        return builder;
    }

    /** What JEI tells ingredients apart by: an item's or fluid's id, else the type's helper's unique id. */
    @SuppressWarnings("unchecked")
    public String uid(IIngredientType<?> type, Object ingredient) {
        if (ingredient instanceof ItemStack stack) return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (ingredient instanceof FluidStack fluid) return BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString();
        return ((IIngredientHelper<Object>) ingredients.get(type).helper()).getUniqueId(ingredient, UidContext.Ingredient);
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return recipesGui;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> type) {
        Ingredients<?> registered = ingredients.get(type);
        if (registered == null) throw new IllegalArgumentException("unknown ingredient type " + type.getIngredientClass());
        return (IIngredientRenderer<V>) registered.renderer();
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new Focus<>(role, type, ingredient);
    }

    /** JEI's item renderer: the item with its count, and its name. */
    private static final class ItemRenderer implements IIngredientRenderer<ItemStack> {
        @Override
        public void render(GuiGraphics gfx, ItemStack stack) {
            gfx.renderItem(stack, 0, 0);
            gfx.renderItemDecorations(Minecraft.getInstance().font, stack, 0, 0);
        }

        @Override
        public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
            return List.of(stack.getHoverName());
        }
    }

    /** JEI's fluid renderer: the fluid's colour filling the slot, and its name and amount. */
    private static final class FluidRenderer implements IIngredientRenderer<FluidStack> {
        @Override
        public void render(GuiGraphics gfx, FluidStack fluid) {
            gfx.fill(0, 0, 16, 16, fluid.getFluid().tint());
        }

        @Override
        public List<Component> getTooltip(FluidStack fluid, TooltipFlag flag) {
            return List.of(fluid.getHoverName(), Component.literal(fluid.getAmount() + " mB"));
        }
    }
}
