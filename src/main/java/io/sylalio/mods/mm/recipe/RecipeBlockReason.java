/*
 * Records why a recipe was blocked: the recipe id, whether a condition, input or output stopped
 * it, and the index of that entry. It round-trips through NBT, looks the recipe up again by id,
 * and resolves displayable content for the blocking entry or the recipe's first product, returning
 * null when anything fails to resolve.
 */
package io.sylalio.mods.mm.recipe;

import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.DisplayedOutput;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record RecipeBlockReason(ResourceLocation recipeId, Kind kind, int index) {

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Recipe", this.recipeId.toString());
        // Stored lowercase; load uppercases it back before valueOf.
        tag.putString("Kind", this.kind.name().toLowerCase(Locale.ROOT));
        tag.putInt("Index", this.index);
        return tag;
    }

    public static @Nullable RecipeBlockReason load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Recipe"));
        if (id == null) {
            return null;
        }
        try {
            // An unknown kind name throws IllegalArgumentException, which is turned into null just
            // like an unparseable recipe id.
            Kind kind = Kind.valueOf(tag.getString("Kind").toUpperCase(Locale.ROOT));
            return new RecipeBlockReason(id, kind, tag.getInt("Index"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public @Nullable RecipeModel recipe() {
        return MachineRecipeManager.RECIPES.get(this.recipeId);
    }

    public @Nullable PortContent content() {
        RecipeModel recipe = this.recipe();
        if (recipe == null || this.index < 0) {
            return null;
        }
        // Only consume-type input entries have displayable content; other input entries and
        // out-of-range indices fall through to null.
        if (this.kind == Kind.INPUT && this.index < recipe.inputs().inputs().size()
                && recipe.inputs().inputs().get(this.index) instanceof ConsumeRecipeIngredientEntry consume) {
            return consume.getIngredient().display();
        }
        if (this.kind == Kind.OUTPUT && this.index < recipe.outputs().outputs().size()) {
            List<DisplayedOutput> outputs = recipe.outputs().outputs().get(this.index).displayedOutputs();
            if (!outputs.isEmpty()) {
                // The first displayed output stands for the whole entry.
                return outputs.get(0).ingredient().display();
            }
        }
        return null;
    }

    public @Nullable PortContent product() {
        RecipeModel recipe = this.recipe();
        if (recipe == null) {
            return null;
        }
        for (IRecipeOutputEntry entry : recipe.outputs().outputs()) {
            for (DisplayedOutput output : entry.displayedOutputs()) {
                PortContent content = output.ingredient().display();
                if (content != null) {
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * Orders how far a recipe got before blocking: conditions 0, inputs 1,000,000 plus index,
     * outputs 2,000,000; so input 3 gives 1,000,003, ranking above input 0 but below any output.
     */
    public int progress() {
        return switch (this.kind) {
            case CONDITION -> 0;
            case INPUT -> 1_000_000 + this.index;
            case OUTPUT -> 2_000_000;
        };
    }

    public enum Kind {
        CONDITION,
        INPUT,
        OUTPUT
    }
}
