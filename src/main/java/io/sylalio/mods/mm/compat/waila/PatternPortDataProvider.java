/*
 * Gathers the state of a pattern port on the server into an NBT tag and turns that tag into Jade
 * tooltip lines on the client. appendServerData writes the bound machine's name, its pattern runs
 * split into running and returning counts, and the outcome of the last attempt. appendTooltip
 * reads the same keys back. The two methods share only the key constants and the tag, so both must
 * agree on key names and on which keys appear together.
 */
package io.sylalio.mods.mm.compat.waila;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.pattern.PatternMismatch;
import io.sylalio.mods.mm.pattern.PatternPortBlockEntity;
import io.sylalio.mods.mm.pattern.PatternRun;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade overlay for pattern ports: which machine the port is bound to, how many
 * pattern runs are running, how many are returning, and the result of the most
 * recent attempt (including why no recipe matched).
 */
public class PatternPortDataProvider implements IServerDataProvider<BlockAccessor>, IBlockComponentProvider {

    public static final ResourceLocation UID = Ref.id("pattern_port");

    /**
     * These key names are written by appendServerData and read by appendTooltip, so renaming one
     * means changing both sides.
     */
    private static final String MACHINE_KEY = "PatternMachine";
    private static final String RUNS_KEY = "PatternRuns";
    private static final String RETURNING_KEY = "PatternReturning";
    private static final String LAST_KEY = "PatternLast";
    private static final String WHY_KEY = "PatternWhy";

    public static final PatternPortDataProvider INSTANCE = new PatternPortDataProvider();

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Any other block entity leaves the tag empty, and the tooltip then shows the "no machine"
        // line.
        if (!(accessor.getBlockEntity() instanceof PatternPortBlockEntity port)) return;
        var machine = port.machine();
        if (machine != null) {
            data.putString(MACHINE_KEY, machine.getModel().name());
            // Each run is counted exactly once, in one of the two totals: three runs with one
            // returning store 2 and 1.
            int running = 0, returning = 0;
            for (var run : machine.getPatternRuns()) {
                if (run.isReturning()) returning++;
                else running++;
            }
            data.putInt(RUNS_KEY, running);
            data.putInt(RETURNING_KEY, returning);
        }
        // The no-recipe case is checked first, so it wins over lastResult, and a mismatch reason
        // is stored only in that case.
        if (port.lastHadNoRecipe()) {
            data.putString(LAST_KEY, "no_recipe");
            if (port.noRecipeWhy() != null) data.put(WHY_KEY, port.noRecipeWhy().save());
        } else if (port.lastResult() != null) {
            // The lower-cased name becomes the suffix of the tooltip's translation key.
            data.putString(LAST_KEY, port.lastResult().name().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        var data = accessor.getServerData();
        // RUNS_KEY and RETURNING_KEY are written only when MACHINE_KEY is written, so reading them
        // here sees values from the same machine.
        if (data.contains(MACHINE_KEY)) {
            tooltip.add(Component.translatable("jade.mm.port.machine", data.getString(MACHINE_KEY)));
            tooltip.add(Component.translatable("jade.mm.pattern_port.runs", data.getInt(RUNS_KEY)));
            // The returning line is added only for a positive count; zero returning runs show
            // nothing.
            if (data.getInt(RETURNING_KEY) > 0) {
                tooltip.add(Component.translatable("jade.mm.pattern_port.returning", data.getInt(RETURNING_KEY))
                        .withStyle(ChatFormatting.GOLD));
            }
        } else {
            tooltip.add(Component.translatable("jade.mm.port.no_machine").withStyle(ChatFormatting.GRAY));
        }
        // The last attempt is shown unless it is missing or simply "started".
        String last = data.getString(LAST_KEY);
        if (!last.isEmpty() && !last.equals("started")) {
            // The stored string picks the key directly: "no_recipe" gives
            // jade.mm.pattern_port.last.no_recipe.
            tooltip.add(Component.translatable("jade.mm.pattern_port.last." + last)
                    .withStyle(ChatFormatting.GRAY));
        }
        // WHY_KEY is present only after a no-recipe attempt with a recorded reason; otherwise no
        // reason line is drawn.
        var why = data.contains(WHY_KEY)
                ? PatternMismatch.load(data.getCompound(WHY_KEY)) : null;
        if (why != null) {
            // The lower-cased reason name selects the key, which gets three arguments: the
            // mismatched thing as text, the pattern's amount and the recipe's amount.
            tooltip.add(Component.translatable("jade.mm.pattern_port.why." + why.reason().name().toLowerCase(Locale.ROOT),
                    why.what().toString(), why.patternAmount(), why.recipeAmount())
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
