/*
 * Counts how many required items the owned counts fall short of, each item counted once however
 * large its shortfall.
 */
package io.sylalio.mods.mm.client.tool.page;

import java.util.Map;

/** Pure helper comparing owned item counts against required counts. */
public final class MaterialStatus {
    private MaterialStatus() {
    }

    /** How many distinct required items are not fully covered by the owned inventory. 0 means ready. */
    public static <K> int missing(Map<K, Integer> owned, Map<K, Integer> needed) {
        int missing = 0;
        for (var need : needed.entrySet()) {
            // A missing owned key counts as 0, so needing 3 with none owned adds one.
            if (owned.getOrDefault(need.getKey(), 0) < need.getValue()) {
                missing++;
            }
        }
        return missing;
    }
}
