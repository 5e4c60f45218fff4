package io.sylalio.mods.mm.builder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Which tier the tool takes for each layout key of a structure that offers several blocks (several port
 * definitions of the key's type, or a tag): tier n is the key's n-th block (from 0), in the order the
 * key's piece lists them. A key with no preference takes tier 0; a preference past the key's last tier
 * takes the last.
 */
public final class TierPrefs {
    private final Map<String, Integer> tiers;

    public TierPrefs(Map<String, Integer> tiers) {
        this.tiers = new LinkedHashMap<>(tiers);
    }

    /** The preferred tier of a layout key, 0 when none was picked. */
    public int get(String key) {
        return tiers.getOrDefault(key, 0);
    }

    public void set(String key, int tier) {
        tiers.put(key, tier);
    }

    /** The block the key takes among its candidates: the preferred tier, or the last one when there are fewer. */
    public <T> T choose(String key, List<T> candidates) {
        return candidates.get(Math.max(0, Math.min(get(key), candidates.size() - 1)));
    }

    /** The offered tier |step| places above (step > 0) or below current, wrapping around the offered ones. */
    public static int cycle(int current, Set<Integer> offered, int step) {
        TreeSet<Integer> tiers = new TreeSet<>(offered);
        int next = current;
        for (int i = 0; i < Math.abs(step) && !tiers.isEmpty(); i++) {
            Integer found = step > 0 ? tiers.higher(next) : tiers.lower(next);
            next = found != null ? found : step > 0 ? tiers.first() : tiers.last();
        }
        return next;
    }
}
