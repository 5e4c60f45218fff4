// Stand-in for JEI's recipes view: shown on a focus, it opens over the current screen with every registered
// recipe that holds the focus's ingredient in a slot of the focus's role, each laid out by its category, and
// draws the first: its category's title and drawing, and each slot's ingredient, linked slots in step.
package mezz.jei.library.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class RecipesGui extends Screen implements IRecipesGui {
    /** A recipe in the view, as its category laid it out. */
    public record Shown(IRecipeCategory<?> category, Object recipe, RecipeLayoutBuilder layout) {
    }

    private final JeiStarter jei;
    @Nullable
    public JeiStarter.Focus<?> focus;
    public final List<Shown> shown = new ArrayList<>();

    public RecipesGui(JeiStarter jei) {
        super(Component.literal("JEI"));
        this.jei = jei;
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        JeiStarter.Focus<?> wanted = (JeiStarter.Focus<?>) focus;
        String uid = jei.uid(wanted.type(), wanted.value());
        List<Shown> found = new ArrayList<>();
        for (IRecipeCategory<?> category : jei.categories) {
            for (Map.Entry<RecipeType<?>, List<Object>> entry : jei.recipes.entrySet()) {
                if (!entry.getKey().equals(category.getRecipeType())) continue;
                for (Object recipe : entry.getValue()) {
                    RecipeLayoutBuilder layout = jei.layout(category, recipe, new JeiStarter.Focuses(List.of(wanted)));
                    if (focusedIndex(layout, wanted, uid) != null) found.add(new Shown(category, recipe, layout));
                }
            }
        }
        // JEI stays where it is when the focus has no recipes.
        if (found.isEmpty()) return;
        this.focus = wanted;
        shown.clear();
        shown.addAll(found);
        Minecraft.getInstance().setScreen(this);
    }

    /** The slot of the focus's role holding the focus's ingredient, and where in its list; null when none does. */
    @Nullable
    private int[] focusedIndex(RecipeLayoutBuilder layout, JeiStarter.Focus<?> wanted, String uid) {
        for (int s = 0; s < layout.slots.size(); s++) {
            RecipeSlotBuilder slot = layout.slots.get(s);
            if (slot.role != wanted.role()) continue;
            for (int i = 0; i < slot.ingredients.size(); i++) {
                RecipeSlotBuilder.Typed typed = slot.ingredients.get(i);
                if (typed.type().equals(wanted.type()) && jei.uid(typed.type(), typed.ingredient()).equals(uid)) return new int[] {s, i};
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (shown.isEmpty()) return;
        Shown first = shown.get(0);
        IRecipeCategory<Object> category = (IRecipeCategory<Object>) first.category();
        int left = (width - category.getWidth()) / 2;
        int top = (height - category.getHeight()) / 2;
        gfx.drawString(font, category.getTitle(), left, top - 12, 0x404040, false);
        // The focused slot and the slots linked to it show the focused ingredient's place in their lists.
        int[] focused = focus == null ? null : focusedIndex(first.layout(), focus, jei.uid(focus.type(), focus.value()));
        List<RecipeSlotBuilder> inStep = focused == null ? List.of() : first.layout().linkOf(first.layout().slots.get(focused[0]));
        gfx.pose().pushPose();
        gfx.pose().translate(left, top, 0);
        category.draw(first.recipe(), first.layout(), gfx, mouseX - left, mouseY - top);
        for (RecipeSlotBuilder slot : first.layout().slots) slot.draw(jei, gfx, inStep.contains(slot) ? focused[1] : 0);
        gfx.pose().popPose();
    }
}
