package io.sylalio.mods.mm.port;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Determines the order in which interchangeable outputs are filled: the
 * higher the priority, the earlier output targets receive items; ties are
 * broken by storage uid.
 */
public final class PortPriority
{
    private PortPriority()
    {
    }

    public static <T extends IPortStorage> List<T> orderedOutputs(List<T> storages)
    {
        // Sorting a copy leaves the caller's list in its original order.
        List<T> ordered = new ArrayList<>(storages);
        // Highest priority comes first; equal priorities are ordered by the text of their uid, so
        // the order is the same on every call.
        ordered.sort(Comparator.<T>comparingInt(IPortStorage::getPriority).reversed()
                .thenComparing(s -> s.getStorageUid().toString()));
        return ordered;
    }
}
