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
     * These keys link appendServerData (server side) to appendTooltip (client side). Both sides
     * must use the same names or the tooltip shows nothing.
     */
    private static final String MACHINE_KEY = "PatternMachine";
    private static final String RUNS_KEY = "PatternRuns";
    private static final String RETURNING_KEY = "PatternReturning";
    private static final String LAST_KEY = "PatternLast";
    private static final String WHY_KEY = "PatternWhy";

    public static final PatternPortDataProvider INSTANCE = new PatternPortDataProvider();

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Other block entities add no data, so the tooltip falls back to the no-machine line.
        if (!(accessor.getBlockEntity() instanceof PatternPortBlockEntity port)) return;
        var machine = port.machine();
        // With no bound machine, the machine, runs and returning keys are all left out together.
        if (machine != null) {
            data.m_128359_(MACHINE_KEY, machine.getModel().name());
            // Every run is counted exactly once, either as returning or as running.
            int running = 0, returning = 0;
            for (var run : machine.getPatternRuns()) {
                if (run.isReturning()) returning++;
                else running++;
            }
            data.m_128405_(RUNS_KEY, running);
            data.m_128405_(RETURNING_KEY, returning);
        }
        // The no-recipe flag takes precedence over lastResult. The mismatch detail is sent only in
        // this case, and only when one exists.
        if (port.lastHadNoRecipe()) {
            data.m_128359_(LAST_KEY, "no_recipe");
            if (port.noRecipeWhy() != null) data.m_128365_(WHY_KEY, port.noRecipeWhy().save());
        } else if (port.lastResult() != null) {
            // The lowercased name becomes the suffix of the jade.mm.pattern_port.last.<name>
            // translation key.
            data.m_128359_(LAST_KEY, port.lastResult().name().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        var data = accessor.getServerData();
        if (data.m_128441_(MACHINE_KEY)) {
            tooltip.add(Component.m_237110_("jade.mm.port.machine", data.m_128461_(MACHINE_KEY)));
            // RUNS_KEY needs no presence check because it is always written together with
            // MACHINE_KEY.
            tooltip.add(Component.m_237110_("jade.mm.pattern_port.runs", data.m_128451_(RUNS_KEY)));
            if (data.m_128451_(RETURNING_KEY) > 0) {
                tooltip.add(Component.m_237110_("jade.mm.pattern_port.returning", data.m_128451_(RETURNING_KEY))
                        .m_130940_(ChatFormatting.GOLD));
            }
        } else {
            tooltip.add(Component.m_237115_("jade.mm.port.no_machine").m_130940_(ChatFormatting.GRAY));
        }
        // The last attempt is shown unless it is missing or simply "started".
        String last = data.m_128461_(LAST_KEY);
        if (!last.isEmpty() && !last.equals("started")) {
            tooltip.add(Component.m_237115_("jade.mm.pattern_port.last." + last)
                    .m_130940_(ChatFormatting.GRAY));
        }
        // WHY_KEY exists only after a no-recipe attempt. Its arguments are the item or fluid, the
        // pattern amount and the recipe amount.
        var why = data.m_128441_(WHY_KEY)
                ? PatternMismatch.load(data.m_128469_(WHY_KEY)) : null;
        if (why != null) {
            tooltip.add(Component.m_237110_("jade.mm.pattern_port.why." + why.reason().name().toLowerCase(Locale.ROOT),
                    why.what().toString(), why.patternAmount(), why.recipeAmount())
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
