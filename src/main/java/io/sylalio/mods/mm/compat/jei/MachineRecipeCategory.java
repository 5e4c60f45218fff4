package io.sylalio.mods.mm.compat.jei;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.flex.FlexRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * JEI's view of machine recipes: the inputs in a grid on the left, the outputs in one on the right, and under
 * them the machine that runs the recipe, the flex page shown and the recipe's conditions. Each entry lays its
 * own slots out on the grid and keeps exactly the cells it reserves ({@code jeiSlotCount}), so the entries
 * after one that adds fewer slots keep their place; the cells stay on the recipe, where this draws them from.
 */
public class MachineRecipeCategory implements IRecipeCategory<RecipeModel> {
    public static final RecipeType<RecipeModel> TYPE = RecipeType.create("mm", "machine", RecipeModel.class);
    /** Cells per row on each side. */
    private static final int COLUMNS = 3;
    /** The outputs' grid starts after the inputs' and a gap. */
    private static final int OUTPUT_X = COLUMNS * 18 + 24;
    private static final int LINE_HEIGHT = 10;

    private final IJeiHelpers helpers;
    private final int rows;
    private final int lines;

    /** Sized for the largest of the recipes: JEI gives every recipe of a category the same room. */
    public MachineRecipeCategory(IJeiHelpers helpers, List<RecipeModel> recipes) {
        this.helpers = helpers;
        int cells = 1;
        int text = 1;
        for (RecipeModel recipe : recipes) {
            int in = recipe.inputs().inputs().stream().mapToInt(e -> e.jeiSlotCount(recipe)).sum();
            int out = recipe.outputs().outputs().stream().mapToInt(e -> e.jeiSlotCount(recipe)).sum();
            cells = Math.max(cells, Math.max(in, out));
            text = Math.max(text, textLines(recipe).size());
        }
        this.rows = (cells + COLUMNS - 1) / COLUMNS;
        this.lines = text;
    }

    @Override
    public RecipeType<RecipeModel> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.mm.category.machine");
    }

    @Override
    public int getWidth() {
        return OUTPUT_X + COLUMNS * 18;
    }

    @Override
    public int getHeight() {
        return rows * 18 + lines * LINE_HEIGHT + 2;
    }

    @Override
    public @Nullable IDrawable getIcon() {
        return null;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses) {
        List<FlexRecipeIngredientEntry> flexInputs = new ArrayList<>();
        for (IRecipeIngredientEntry input : recipe.inputs().inputs()) {
            if (input instanceof FlexRecipeIngredientEntry flex) {
                flex.clearJeiGroup();
                flexInputs.add(flex);
            }
        }
        recipe.jeiInputSlots().clear();
        SlotGrid inputs = new SlotGrid(0, 0, COLUMNS, recipe.jeiInputSlots());
        for (IRecipeIngredientEntry input : recipe.inputs().inputs()) {
            int end = recipe.jeiInputSlots().size() + input.jeiSlotCount(recipe);
            input.setRecipe(builder, recipe, focuses, helpers, inputs);
            fill(inputs, recipe.jeiInputSlots(), end);
        }
        recipe.jeiOutputSlots().clear();
        SlotGrid outputs = new SlotGrid(OUTPUT_X, 0, COLUMNS, recipe.jeiOutputSlots());
        for (IRecipeOutputEntry output : recipe.outputs().outputs()) {
            int end = recipe.jeiOutputSlots().size() + output.jeiSlotCount(recipe);
            output.setRecipe(builder, recipe, focuses, helpers, outputs);
            fill(outputs, recipe.jeiOutputSlots(), end);
        }
        // A flex input's slots, with its matches' and outputs' slots, cycle through the same kind together.
        for (FlexRecipeIngredientEntry flex : flexInputs) {
            if (flex.getJeiGroup().size() > 1) {
                builder.createFocusLink(flex.getJeiGroup().toArray(new IRecipeSlotBuilder[0]));
            }
        }
    }

    /** Takes the cells an entry reserved but left empty. */
    private static void fill(SlotGrid grid, List<SlotGridEntry> cells, int end) {
        while (cells.size() < end) {
            grid.next();
        }
    }

    @Override
    public void draw(RecipeModel recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics gfx, double mouseX, double mouseY) {
        for (SlotGridEntry cell : recipe.jeiInputSlots()) {
            drawCell(gfx, cell);
        }
        for (SlotGridEntry cell : recipe.jeiOutputSlots()) {
            drawCell(gfx, cell);
        }
        var font = Minecraft.getInstance().font;
        int y = rows * 18 + 2;
        for (Component line : textLines(recipe)) {
            gfx.drawString(font, line, 0, y, 0x404040, false);
            y += LINE_HEIGHT;
        }
    }

    /** A filled cell's slot frame; an input the recipe doesn't use up is greyed behind its ingredient. */
    private static void drawCell(GuiGraphics gfx, SlotGridEntry cell) {
        if (!cell.isUsed()) {
            return;
        }
        gfx.blit(Ref.UiTextures.SLOT_PARTS, cell.getX(), cell.getY(), 0, 26, 18, 18);
        if (cell.isBadgeNotUsed()) {
            gfx.fill(cell.getInnerX(), cell.getInnerY(), cell.getInnerX() + 16, cell.getInnerY() + 16, 0x80808080);
        }
    }

    /** The machine's name, the flex page's tier and part when it has them, then one line per condition. */
    private static List<Component> textLines(RecipeModel recipe) {
        List<Component> lines = new ArrayList<>();
        StructureModel structure = StructureManager.STRUCTURES.get(recipe.structureId());
        lines.add(structure != null ? structure.displayName() : Component.literal(recipe.structureId().toString()));
        JsonObject config = recipe.config();
        if (config != null && config.has(FlexRecipeIngredientEntry.JEI_PAGE)) {
            // Tier -1 is the page of the kinds that have no tier; a page that wasn't split has no part.
            int tier = config.get(FlexRecipeIngredientEntry.JEI_PAGE_TIER).getAsInt();
            String part = config.get(FlexRecipeIngredientEntry.JEI_PAGE_PART).getAsString();
            if (tier >= 0) {
                lines.add(Component.translatable("jei.mm.recipe.flex_page_tier", tier));
            }
            if (!part.isEmpty()) {
                lines.add(Component.translatable("jei.mm.recipe.flex_page_part", part));
            }
        }
        lines.addAll(recipe.conditions().describe());
        return lines;
    }
}
