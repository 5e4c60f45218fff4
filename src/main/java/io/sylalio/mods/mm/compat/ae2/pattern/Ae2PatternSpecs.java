package io.sylalio.mods.mm.compat.ae2.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import io.sylalio.mods.mm.pattern.PatternIngredient;
import io.sylalio.mods.mm.pattern.PatternMismatch;
import io.sylalio.mods.mm.pattern.PatternSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Converts AE2 patterns into the common {@link PatternSpec}. Each input uses its
 * first possible stack, scaled by the input's multiplier. Keys with no MM
 * representation make the pattern unsupported.
 */
public final class Ae2PatternSpecs {
    /**
     * This is read once when the class initialises. Ae2ChemicalKeys is only reached when the addon
     * is loaded.
     */
    private static final boolean APPMEK = ModList.get().isLoaded("appmek");

    private Ae2PatternSpecs() {}

    /**
     * Returns null if any input has no possible stacks, any chosen key has no representation, or
     * there is no primary output. Only the first alternative of each input is used.
     */
    @Nullable
    public static PatternSpec spec(IPatternDetails details) {
        List<PatternIngredient> in = new ArrayList<>();
        for (IPatternDetails.IInput input : details.getInputs()) {
            GenericStack[] opts = input.getPossibleInputs();
            if (opts.length == 0) return null;
            // The amount is scaled here. For example, a possible stack of 4 with multiplier 2
            // becomes an ingredient of 8.
            PatternIngredient ingredient = ingredient(opts[0].what(), opts[0].amount() * input.getMultiplier());
            if (ingredient == null) return null;
            in.add(ingredient);
        }
        GenericStack out = details.getPrimaryOutput();
        PatternIngredient output = out == null ? null : ingredient(out.what(), out.amount());
        return output == null ? null : new PatternSpec(in, output);
    }

    /** The first unsupported ingredient a pattern uses, or null when it's fully representable. */
    @Nullable
    public static PatternMismatch unsupported(IPatternDetails details) {
        // Checks every alternative stack, not only the first one that spec() uses.
        for (IPatternDetails.IInput input : details.getInputs()) {
            for (GenericStack opt : input.getPossibleInputs()) {
                // Representability is tested with the unscaled amount, but the reported amount is
                // scaled by the multiplier.
                if (ingredient(opt.what(), opt.amount()) == null) {
                    return new PatternMismatch(PatternMismatch.Reason.UNSUPPORTED,
                            opt.what().getId(), opt.amount() * input.getMultiplier(), 0);
                }
            }
        }
        GenericStack out = details.getPrimaryOutput();
        if (out != null && ingredient(out.what(), out.amount()) == null) {
            return new PatternMismatch(PatternMismatch.Reason.UNSUPPORTED,
                    out.what().getId(), out.amount(), 0);
        }
        return null;
    }

    /**
     * Item ingredients carry the key's components when it has some. Fluid ingredients never carry
     * components.
     */
    @Nullable
    public static PatternIngredient ingredient(AEKey key, long amount) {
        if (key instanceof AEItemKey item) return new PatternIngredient(PatternIngredient.Kind.ITEM,
                BuiltInRegistries.ITEM.getKey(item.getItem()), amount,
                item.getReadOnlyStack().getComponentsPatch().isEmpty() ? null : item.getReadOnlyStack().getComponentsPatch());
        if (key instanceof AEFluidKey fluid) return new PatternIngredient(PatternIngredient.Kind.FLUID,
                BuiltInRegistries.FLUID.getKey(fluid.getFluid()), amount, null);
        // Mek-AE2 addon present: chemicals have a representation. Guarded so AE2
        // runs without it.
        return APPMEK ? Ae2ChemicalKeys.ingredient(key, amount) : null;
    }
}
