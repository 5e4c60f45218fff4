package io.sylalio.mods.mm.config;

import io.sylalio.mods.mm.recipe.flex.FlexCost;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Settings the server and clients share: flex recipe costs, how JEI shows flex inputs, and the multiblock tool's energy. */
public final class MMCommonConfig {
    public final ModConfigSpec.EnumValue<FlexCost.Mode> flexCostMode;
    public final ModConfigSpec.ConfigValue<List<? extends String>> flexCostTable;
    public final ModConfigSpec.BooleanValue jeiFlexInputCopies;
    public final ModConfigSpec.IntValue toolEnergyCapacity;

    MMCommonConfig(ModConfigSpec.Builder builder) {
        builder.push("flex");
        flexCostMode = builder.comment("How a flex recipe's cost grows with its distinct kinds, unless the recipe says: LINEAR, ONCE or TABLE")
            .defineEnum("costMode", FlexCost.Mode.LINEAR);
        flexCostTable = builder.comment("For TABLE: \"kinds=multiplier\" steps, e.g. \"4=2\"")
            .defineList("costTable", List.of("1=1"), step -> step instanceof String text && FlexCost.isStep(text));
        jeiFlexInputCopies = builder.comment("Show a flex input once per kind it may take in JEI")
            .define("jeiFlexInputCopies", true);
        builder.pop();
        builder.push("tool");
        toolEnergyCapacity = builder.comment("Energy the multiblock tool holds, in FE")
            .defineInRange("energyCapacity", 100000, 0, Integer.MAX_VALUE);
        builder.pop();
    }

    /** Each value as the config screen shows it, by its path in the file, in file order. */
    public Map<String, String> texts() {
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put("flex.costMode", flexCostMode.get().name());
        texts.put("flex.costTable", String.join(", ", flexCostTable.get()));
        texts.put("flex.jeiFlexInputCopies", String.valueOf(jeiFlexInputCopies.get()));
        texts.put("tool.energyCapacity", String.valueOf(toolEnergyCapacity.get()));
        return texts;
    }

    /**
     * Sets one value, named by its path, from its text as {@link #texts()} writes it. Returns false and
     * changes nothing for an unknown path or a text the value can't take. Saving is the caller's.
     */
    public boolean set(String path, String text) {
        String value = text.trim();
        try {
            switch (path) {
                // parseMode throws for an unknown mode
                case "flex.costMode" -> flexCostMode.set(FlexCost.parseMode(value));
                case "flex.costTable" -> {
                    // The same check the file's list gets, so a table saved here loads back.
                    List<String> steps = Arrays.stream(value.split(",")).map(String::trim).toList();
                    if (!steps.stream().allMatch(FlexCost::isStep)) {
                        return false;
                    }
                    flexCostTable.set(steps);
                }
                case "flex.jeiFlexInputCopies" -> {
                    if (!value.equals("true") && !value.equals("false")) {
                        return false;
                    }
                    jeiFlexInputCopies.set(Boolean.parseBoolean(value));
                }
                case "tool.energyCapacity" -> {
                    // parseInt throws above Integer.MAX_VALUE, the range's top
                    int capacity = Integer.parseInt(value);
                    if (capacity < 0) {
                        return false;
                    }
                    toolEnergyCapacity.set(capacity);
                }
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }
}
