// Stand-in for Etheria's EtherUtils: the ether an item holds, kept in its ether component.
package it.mralxart.etheria.utils;

import com.mojang.serialization.Codec;

import it.mralxart.etheria.items.base.IEtherEntryItem;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class EtherUtils {
    public static final DataComponentType<Integer> ETHER = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
        ResourceLocation.fromNamespaceAndPath("etheria", "ether"), DataComponentType.<Integer>builder().persistent(Codec.INT).build());

    private EtherUtils() {
    }

    public static int getEther(ItemStack stack) {
        return stack.getOrDefault(ETHER, 0);
    }

    public static void setEther(ItemStack stack, int ether) {
        stack.set(ETHER, Math.max(0, Math.min(getMaxEther(stack), ether)));
    }

    public static int getMaxEther(ItemStack stack) {
        return stack.getItem() instanceof IEtherEntryItem item ? item.getMaxEther() : 0;
    }
}
