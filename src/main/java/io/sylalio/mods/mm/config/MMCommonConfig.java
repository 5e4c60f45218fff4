package io.sylalio.mods.mm.config;

import io.sylalio.mods.mm.recipe.flex.FlexCost;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Settings the server and clients share: flex recipe costs and how JEI shows flex inputs. */
public final class MMCommonConfig {
    public final ModConfigSpec.EnumValue<FlexCost.Mode> flexCostMode;
    public final ModConfigSpec.ConfigValue<List<? extends String>> flexCostTable;
    public final ModConfigSpec.BooleanValue jeiFlexInputCopies;

    MMCommonConfig(ModConfigSpec.Builder builder) {
        builder.push("flex");
        flexCostMode = builder.comment("How a flex recipe's cost grows with its distinct kinds, unless the recipe says: LINEAR, ONCE or TABLE")
            .defineEnum("costMode", FlexCost.Mode.LINEAR);
        flexCostTable = builder.comment("For TABLE: \"kinds=multiplier\" steps, e.g. \"4=2\"")
            .defineList("costTable", List.of("1=1"), step -> step instanceof String text && FlexCost.isStep(text));
        jeiFlexInputCopies = builder.comment("Show a flex input once per kind it may take in JEI")
            .define("jeiFlexInputCopies", true);
        builder.pop();
    }
}
