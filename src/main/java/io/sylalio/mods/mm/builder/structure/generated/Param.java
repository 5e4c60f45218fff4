/*
 * Describes one setting as a key, a kind and an inclusive range with a default. value() turns a
 * missing or out-of-range entry into a usable number, and step() moves a setting one position when
 * cycling through it.
 */
package io.sylalio.mods.mm.builder.structure.generated;

import java.util.List;
import java.util.Map;

/**
 * A build setting of a generated machine.
 *
 * AUTO_NUMBER is a number with an extra AUTO position meaning "size it yourself": the
 * generator resolves the concrete value itself.
 */
public record Param(String key, Kind kind, int min, int max, int def, List<String> choices) {

    public static final int AUTO = -1;

    public enum Kind {
        NUMBER, AUTO_NUMBER, TOGGLE, CHOICE
    }

    public static Param number(String key, int min, int max, int def) {
        return new Param(key, Kind.NUMBER, min, max, def, List.of());
    }

    /** Sized by the machine itself unless a number is chosen. */
    public static Param autoNumber(String key, int min, int max) {
        return new Param(key, Kind.AUTO_NUMBER, min, max, AUTO, List.of());
    }

    public static Param toggle(String key, boolean def) {
        return new Param(key, Kind.TOGGLE, 0, 1, def ? 1 : 0, List.of());
    }

    public static Param choice(String key, List<String> choices, int def) {
        return new Param(key, Kind.CHOICE, 0, choices.size() - 1, def, List.copyOf(choices));
    }

    /** Resolved value, AUTO preserved for the generator to resolve itself. */
    public int value(Map<String, Integer> values) {
        // A missing key takes the default, and the result is clamped to min..max: a boiler size of
        // 25 becomes 18, and AUTO on a plain NUMBER clamps to min.
        int value = values.getOrDefault(key, def);
        if (kind == Kind.AUTO_NUMBER && value == AUTO) {
            return AUTO;
        }
        return Math.max(min, Math.min(max, value));
    }

    /** Cycles one step in the given direction. The auto position sits between max and min. */
    public int step(int current, int dir) {
        if (kind == Kind.AUTO_NUMBER) {
            if (current == AUTO) {
                // For heaters 1..13, stepping up goes AUTO, 1, ..., 13, AUTO, and stepping down
                // from 1 returns AUTO.
                return dir > 0 ? min : max;
            }
            int next = current + dir;
            return next < min || next > max ? AUTO : next;
        }
        int span = max - min + 1;
        // Other kinds wrap within the range: a toggle at 1 stepped up gives 0, and so does a
        // choice at index 2 of three.
        return min + Math.floorMod(current - min + dir, span);
    }
}
