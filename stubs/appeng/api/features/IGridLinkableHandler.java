// Stand-in for AE2's IGridLinkableHandler: what an item registered as grid-linkable does when AE2's wireless
// access point links it to its grid or unlinks it.
package appeng.api.features;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;

public interface IGridLinkableHandler {
    boolean canLink(ItemStack stack);

    void link(ItemStack stack, GlobalPos pos);

    void unlink(ItemStack stack);
}
