// Stand-in for AE2's GridLinkables: the items a wireless access point can link to its grid, each with the
// handler that writes the link into the stack.
package appeng.api.features;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class GridLinkables {
    private static final Map<Item, IGridLinkableHandler> HANDLERS = new IdentityHashMap<>();

    private GridLinkables() {
    }

    public static synchronized void register(ItemLike item, IGridLinkableHandler handler) {
        if (HANDLERS.putIfAbsent(item.asItem(), handler) != null) {
            throw new IllegalStateException("Grid linkable handler already registered for " + item.asItem());
        }
    }

    /** What the access point asks when a player puts an item in its slot; null for items it can't link. */
    @Nullable
    public static synchronized IGridLinkableHandler get(ItemLike item) {
        return HANDLERS.get(item.asItem());
    }
}
