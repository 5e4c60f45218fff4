package io.sylalio.mods.mm.recipe.flex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.config.MMConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * How a flex recipe's cost grows with the number of distinct ingredient kinds.
 *
 * <ul>
 *   <li>{@code LINEAR}: one times the recipe's cost per distinct kind.</li>
 *   <li>{@code ONCE}: the recipe's cost once, however many kinds there are.</li>
 *   <li>{@code TABLE}: looked up by kind count in {@link #table}, which maps each step's kind
 *       count to its multiplier.</li>
 * </ul>
 */
public record FlexCost(Mode mode, NavigableMap<Integer, Double> table) {

    public enum Mode {
        LINEAR, ONCE, TABLE
    }

    /**
     * The table is only read in TABLE mode, so this shared instance keeps it empty.
     */
    public static final FlexCost LINEAR = new FlexCost(Mode.LINEAR, new TreeMap<>());

    private static final String NEEDS_TABLE = "\"flex_cost\" with mode 'table' needs a 'table', e.g. {\"1\": 1, \"4\": 2}";

    /** How many times the recipe's cost a run with that many distinct kinds costs. */
    public double multiplier(int kinds) {
        // Zero or negative kind counts are treated as one, so LINEAR never charges less than once;
        // 3 kinds cost 3 times.
        int n = Math.max(1, kinds);
        return switch (mode) {
            case LINEAR -> n;
            case ONCE -> 1;
            case TABLE -> {
                // With table {1: 1, 4: 2}, 3 kinds use step 1 and cost 1, while 4 and 7 kinds cost
                // 2.
                Map.Entry<Integer, Double> step = table.floorEntry(n);
                if (step != null) {
                    yield step.getValue();
                }
                // Below the first listed count: use that entry.
                yield table.isEmpty() ? 1 : table.firstEntry().getValue();
            }
        };
    }

    /** The configured cost, used by flex recipes without their own. */
    public static FlexCost global() {
        return MMConfig.FLEX_COST;
    }

    public static Mode parseMode(String text) {
        try {
            return Mode.valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Unknown flex cost mode '" + text + "', expected 'linear', 'once' or 'table'");
        }
    }

    /** Whether {@code step} is in the "kinds=multiplier" form, without building the table. */
    public static boolean isStep(String step) {
        try {
            // The throwaway map lets the check apply exactly the rules that of() applies.
            parseStep(step, new TreeMap<>());
            return true;
        } catch (RuntimeException err) {
            return false;
        }
    }

    private static void parseStep(String step, NavigableMap<Integer, Double> into) {
        // "4=2=1" splits into three parts and "4=" into one, so both are rejected here.
        String[] parts = step.split("=");
        if (parts.length != 2) {
            throw new RuntimeException(
                    "Flex cost step '" + step + "' should look like \"kinds=multiplier\", e.g. \"4=2\"");
        }
        int kinds;
        double multiplier;
        try {
            kinds = Integer.parseInt(parts[0].trim());
            multiplier = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new RuntimeException(
                    "Flex cost step '" + step + "' should look like \"kinds=multiplier\", e.g. \"4=2\"");
        }
        // A multiplier of 0 is allowed and makes that step cost nothing.
        if (kinds < 1 || multiplier < 0) {
            throw new RuntimeException(
                    "Flex cost step '" + step + "': kinds must be at least 1 and the multiplier not negative");
        }
        // A repeated kind count replaces the earlier one, so the last step wins.
        into.put(kinds, multiplier);
    }

    public static FlexCost of(Mode mode, List<? extends String> steps) {
        TreeMap<Integer, Double> table = new TreeMap<>();
        for (String step : steps) {
            parseStep(step, table);
        }
        return new FlexCost(mode, table);
    }

    /**
     * Reads a recipe's own {@code flex_cost}, or null when it has none of its own and inherits
     * {@link #global()}:
     * <pre>{@code
     * "flex_cost": "once"
     * "flex_cost": {"mode": "table", "table": {"1": 1, "4": 2}}
     * }</pre>
     * The table keys are distinct ingredient kinds; each count uses the multiplier of the largest
     * key not above it.
     */
    @Nullable
    public static FlexCost parse(JsonObject recipe) {
        JsonElement el = recipe.get("flex_cost");
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            Mode plain = parseMode(el.getAsString());
            if (plain == Mode.TABLE) {
                throw new RuntimeException(NEEDS_TABLE);
            }
            return new FlexCost(plain, new TreeMap<>());
        }

        // A value that is neither null, a primitive nor an object fails here with Gson's own
        // error.
        JsonObject json = el.getAsJsonObject();
        // "table" alone is enough: mode defaults to table.
        Mode mode = json.has("mode") ? parseMode(json.get("mode").getAsString()) : Mode.TABLE;
        // Accept both an array of step strings ("kinds=multiplier") and a {"kinds": multiplier} object.
        List<String> steps = new ArrayList<>();
        if (json.has("table")) {
            JsonElement tableEl = json.get("table");
            if (tableEl.isJsonArray()) {
                tableEl.getAsJsonArray().forEach(e -> steps.add(e.getAsString()));
            } else {
                for (Map.Entry<String, JsonElement> e : tableEl.getAsJsonObject().entrySet()) {
                    // Object keys become the kinds half of the step, so a non-numeric key fails in
                    // parseStep with the step message.
                    steps.add(e.getKey() + "=" + e.getValue().getAsString());
                }
            }
        }
        // A table given with another mode is still parsed and checked, but multiplier never reads
        // it.
        if (mode == Mode.TABLE && steps.isEmpty()) {
            throw new RuntimeException(NEEDS_TABLE);
        }
        return of(mode, steps);
    }
}
