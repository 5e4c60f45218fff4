// Stand-in for JEI's RecipeSlotBuilder: one slot of a laid-out recipe, the ingredients it cycles through, the
// renderers and overlay it draws them with, and the lines its tooltip adds.
package mezz.jei.library.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

public final class RecipeSlotBuilder implements IRecipeSlotBuilder, IRecipeSlotView {
    /** An ingredient with its type. */
    public record Typed(IIngredientType<?> type, Object ingredient) {
    }

    public final RecipeIngredientRole role;
    public final int x;
    public final int y;
    public final List<Typed> ingredients = new ArrayList<>();
    public final Map<IIngredientType<?>, IIngredientRenderer<?>> renderers = new HashMap<>();
    public final List<IRecipeSlotRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
    @Nullable
    public IDrawable overlay;
    private int overlayX;
    private int overlayY;

    RecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    @Override
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
        return addIngredients(VanillaTypes.ITEM_STACK, stacks);
    }

    @Override
    public <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient) {
        ingredients.add(new Typed(type, ingredient));
        return this;
    }

    @Override
    public <T> IRecipeSlotBuilder addIngredients(IIngredientType<T> type, List<T> list) {
        list.forEach(i -> addIngredient(type, i));
        return this;
    }

    @Override
    public IRecipeSlotBuilder setOverlay(IDrawable overlay, int xOffset, int yOffset) {
        this.overlay = overlay;
        this.overlayX = xOffset;
        this.overlayY = yOffset;
        return this;
    }

    @Override
    public <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer) {
        renderers.put(type, renderer);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        tooltipCallbacks.add(callback);
        return this;
    }

    @SuppressWarnings("unchecked")
    private IIngredientRenderer<Object> renderer(JeiStarter jei, Typed shown) {
        IIngredientRenderer<?> custom = renderers.get(shown.type());
        return (IIngredientRenderer<Object>) (custom != null ? custom : jei.getIngredientRenderer(shown.type()));
    }

    /** Draws the ingredient at the index over the slot's corner, then the overlay. */
    public void draw(JeiStarter jei, GuiGraphics gfx, int index) {
        gfx.pose().pushPose();
        gfx.pose().translate(x, y, 0);
        // Draws only the ingredient at the given index, and nothing when the index is past the
        // list, where JEI's slot cycles through its ingredients over time.
        if (index < ingredients.size()) renderer(jei, ingredients.get(index)).render(gfx, ingredients.get(index).ingredient());
        if (overlay != null) overlay.draw(gfx, overlayX, overlayY);
        gfx.pose().popPose();
    }

    /** The tooltip for the ingredient at the index: its renderer's lines, then what the callbacks add. */
    public List<Component> tooltip(JeiStarter jei, int index) {
        List<Component> lines = new ArrayList<>();
        // Always asks the renderer with TooltipFlag.NORMAL, where JEI follows the game's
        // advanced-tooltips option.
        if (index < ingredients.size()) lines.addAll(renderer(jei, ingredients.get(index)).getTooltip(ingredients.get(index).ingredient(), TooltipFlag.NORMAL));
        ITooltipBuilder builder = new ITooltipBuilder() {
            @Override
            public void add(FormattedText line) {
                // A line that is not a Component throws ClassCastException here, though JEI's
                // tooltip builder takes any FormattedText.
                lines.add((Component) line);
            }

            @Override
            public void addAll(java.util.Collection<? extends FormattedText> all) {
                all.forEach(this::add);
            }
        };
        tooltipCallbacks.forEach(c -> c.onRichTooltip(this, builder));
        return lines;
    }
}
