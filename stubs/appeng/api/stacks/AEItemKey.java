// Stand-in for AE2's AEItemKey: an item with its data components, compared as stacks are.
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Keys compare by item and data components; of(ItemStack) gives null for an empty stack and
 * otherwise keeps its own one-count copy.
 */
public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(new ItemStack(item));
    }

    public Item getItem() {
        return stack.getItem();
    }

    /** The stack this key stands for, one of it; never to be changed. */
    public ItemStack getReadOnlyStack() {
        return stack;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey other && ItemStack.isSameItemSameComponents(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return 31 * stack.getItem().hashCode() + stack.getComponentsPatch().hashCode();
    }

    @Override
    public String toString() {
        return getId().toString();
    }
}
