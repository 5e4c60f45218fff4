package io.sylalio.mods.mm.port;

import io.sylalio.mods.mm.port.energy.EnergyPortStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * What a port holds, or what an ingredient asks for, as screens and tooltips show it: an item stack, a
 * fluid, energy, or any other amount drawn as a gauge.
 *
 * @param name     shown name; null when there is nothing
 * @param color    ARGB colour of a gauge
 * @param capacity the most it can hold; 0 when not a storage's content
 * @param unit     unit text after the amount, such as "mB" or "FE"
 */
public record PortContent(Kind kind, ItemStack item, FluidStack fluid, @Nullable Component name, int color, long amount,
                          long capacity, String unit) {

    public static PortContent item(ItemStack stack) {
        return new PortContent(Kind.ITEM, stack, FluidStack.EMPTY, stack.isEmpty() ? null : stack.getHoverName(), 0, stack.getCount(), 0, "");
    }

    public static PortContent fluid(FluidStack stack, long capacity) {
        return new PortContent(Kind.FLUID, ItemStack.EMPTY, stack, stack.isEmpty() ? null : stack.getHoverName(), 0,
            stack.getAmount(), capacity, "mB");
    }

    public static PortContent energy(long amount, long capacity) {
        return new PortContent(Kind.ENERGY, ItemStack.EMPTY, FluidStack.EMPTY, Component.translatable("gui.mm.port.energy"), EnergyPortStorage.FILL_COLOR, amount, capacity, "FE");
    }

    public static PortContent gauge(@Nullable Component name, int argb, long amount, long capacity, String unit) {
        return new PortContent(Kind.GAUGE, ItemStack.EMPTY, FluidStack.EMPTY, name, argb, amount, capacity, unit);
    }

    public enum Kind {
        ITEM,
        FLUID,
        ENERGY,
        GAUGE
    }
}
