/*
 * Combines inventory counts with a separate ME stock tally per item, answering totals, whether the
 * ME holds an item, and how many required items stay short of the combined amount.
 */
package io.sylalio.mods.mm.client.tool.page;

import java.util.Map;

/** Pure merge of the player's inventory tally with the ME stock, keeping the two origins distinct. */
public final class MeStockMerge {
    private MeStockMerge() {
    }

    /** Owned count plus ME stock for one item. */
    public static <K> long total(K item, Map<K, Integer> owned, Map<K, Long> me) {
        // The int owned count widens to long before adding, and missing keys count as 0.
        return owned.getOrDefault(item, 0) + me.getOrDefault(item, 0L);
    }

    /** Whether the ME stock holds any of the item. */
    public static <K> boolean fromMe(K item, Map<K, Integer> owned, Map<K, Long> me) {
        // Checks only the ME map; owned is not consulted.
        return me.getOrDefault(item, 0L) > 0;
    }

    /** Distinct required items still short after counting both the inventory and the ME stock. */
    public static <K> int missing(Map<K, Integer> owned, Map<K, Long> me, Map<K, Integer> needed) {
        int missing = 0;
        for (var need : needed.entrySet()) {
            if (total(need.getKey(), owned, me) < need.getValue()) {
                missing++;
            }
        }
        return missing;
    }
}
