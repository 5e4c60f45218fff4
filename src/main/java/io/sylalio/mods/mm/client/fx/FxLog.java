package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.Ref;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Warn-once logging for malformed effect files - no per-frame or silent failure. */
public final class FxLog {
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private FxLog() {
    }

    public static void warnOnce(String message, Object... args) {
        // At most 1000 distinct warnings are remembered.
        if (SEEN.size() < 1000 && SEEN.add(message + Arrays.toString(args))) {
            Ref.LOG.warn(message, args);
        }
    }

    /** Reload re-reads files - repeated warnings after a fix must be able to return. */
    static void reset() {
        SEEN.clear();
    }
}
