package io.sylalio.mods.mm.port.mekanism.chemical;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.compat.jei.SlotGrid;
import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.PortContent;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.util.AmountRange;

import lombok.Getter;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Millibuckets of one Mekanism chemical a recipe drains from the input chemical ports or fills into the output ones. */
public class MekanismChemicalPortIngredient implements IPortIngredient {
    /** The port type the ingredient was written with, such as {@code mm:mekanism_gas}. */
    @Getter
    private final ResourceLocation typeId;
    @Getter
    private final ResourceLocation chemicalId;
    private final AmountRange amount;

    public MekanismChemicalPortIngredient(ResourceLocation typeId, ResourceLocation chemicalId, AmountRange amount) {
        this.typeId = typeId;
        this.chemicalId = chemicalId;
        this.amount = amount;
    }

    private Chemical chemical() {
        return MekanismAPI.CHEMICAL_REGISTRY.get(chemicalId);
    }

    private int amount(@Nullable RecipeStateModel state) {
        return state == null ? amount.max() : amount.resolve(state);
    }

    @Override
    public AmountRange getAmountRange() {
        return amount;
    }

    @Override
    public boolean canProcess(Level level, RecipeStorages storages, RecipeStateModel state) {
        return storages != null && drain(storages, amount(state), Action.SIMULATE) <= 0;
    }

    @Override
    public void process(Level level, RecipeStorages storages, RecipeStateModel state) {
        drain(storages, amount(state), Action.EXECUTE);
    }

    /** Whether the storage is a port of this ingredient's type, or a tank of no type. */
    private boolean ofType(MekanismChemicalPortStorage storage) {
        ResourceLocation type = ((MekanismChemicalPortStorageModel) storage.getStorageModel()).typeId();
        return type == null || type.equals(typeId);
    }

    /** Drains the input tanks of its type holding the chemical in turn; returns what is still missing. */
    private long drain(RecipeStorages storages, long missing, Action action) {
        for (MekanismChemicalPortStorage storage : storages.getInputStorages(MekanismChemicalPortStorage.class)) {
            if (missing > 0 && ofType(storage) && storage.chemicalTank.getStack().getChemical() == chemical()) {
                missing -= storage.chemicalTank.extract(missing, action, AutomationType.INTERNAL).getAmount();
            }
        }
        return missing;
    }

    @Override
    public void processTick(Level level, RecipeStorages storages, RecipeStateModel state) {
        process(level, storages, state);
    }

    @Override
    public boolean canOutput(Level level, RecipeStorages storages, RecipeStateModel state) {
        return storages != null && fill(storages, amount(state), Action.SIMULATE) <= 0;
    }

    @Override
    public void output(Level level, RecipeStorages storages, RecipeStateModel state) {
        fill(storages, amount(state), Action.EXECUTE);
    }

    /** Fills the output tanks of its type in priority order; returns what did not fit. */
    private long fill(RecipeStorages storages, long left, Action action) {
        for (MekanismChemicalPortStorage storage : storages.getOutputStorages(MekanismChemicalPortStorage.class)) {
            if (left > 0 && ofType(storage)) {
                left = storage.chemicalTank.insert(new ChemicalStack(chemical(), left), action, AutomationType.INTERNAL).getAmount();
            }
        }
        return left;
    }

    /** Chemicals show in JEI through Mekanism's own JEI ingredient type, which the mod doesn't name; the slot stays empty. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeModel recipe, IFocusGroup focuses, IJeiHelpers helpers, SlotGrid grid,
                          IRecipeSlotBuilder recipeSlot) {
    }

    @Override
    public Component displayName() {
        return chemical().getTextComponent();
    }

    @Override
    public JsonObject debugInput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", typeId.toString());
        json.addProperty("chemical", chemicalId.toString());
        amount.addToDebug(json, "amountToExtract", null);
        json.addProperty("canRun", canProcess(level, storages, null));
        return json;
    }

    @Override
    public JsonObject debugOutput(Level level, RecipeStorages storages, JsonObject json) {
        json.addProperty("ingredientType", typeId.toString());
        json.addProperty("chemical", chemicalId.toString());
        amount.addToDebug(json, "amountToInsert", null);
        json.addProperty("canRun", canOutput(level, storages, null));
        return json;
    }

    @Override
    public PortContent display() {
        return PortContent.gauge(displayName(), 0xFF000000 | chemical().getTint(), amount.max(), 0, "mB");
    }

    /** Patterns carry every chemical as GAS: Mekanism 1.21 has one kind of chemical, whatever the port type. */
    @Override
    public PatternIngredient asPatternIngredient() {
        return new PatternIngredient(PatternIngredient.Kind.GAS, chemicalId, amount.max(), null);
    }
}
