// Stand-in for AE2's AEKey: what the network stores (an item, a fluid, a chemical), without an amount.
package appeng.api.stacks;

import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    /** The registry id of the item, fluid or chemical. */
    public abstract ResourceLocation getId();
}
