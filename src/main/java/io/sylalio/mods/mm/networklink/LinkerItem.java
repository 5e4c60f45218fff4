package io.sylalio.mods.mm.networklink;

import io.sylalio.mods.mm.setup.MMRegisters;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The linker: remembers the ME network it is linked to (the ME mod links it, as it links the multiblock
 * tool) and a mode the player cycles ({@code CycleLinkerModePkt}).
 */
public class LinkerItem extends Item {
    public enum Mode {
        LINK, UNLINK;

        public Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        public Component displayName() {
            return Component.translatable("gui.mm.linker.mode." + name().toLowerCase(Locale.ROOT));
        }
    }

    public LinkerItem(Properties properties) {
        super(properties);
    }

    /** The ME network the linker is linked to, or null. */
    @Nullable
    public static LinkData.NetworkPos network(ItemStack stack) {
        return stack.get(MMRegisters.LINKER_NETWORK.get());
    }

    public static void setNetwork(ItemStack stack, @Nullable LinkData.NetworkPos network) {
        stack.set(MMRegisters.LINKER_NETWORK.get(), network);
    }

    public static Mode mode(ItemStack stack) {
        return Mode.values()[Math.floorMod(stack.getOrDefault(MMRegisters.LINKER_MODE.get(), 0), Mode.values().length)];
    }

    /** Sets the next mode and returns it. */
    public static Mode cycleMode(ItemStack stack) {
        Mode next = mode(stack).next();
        stack.set(MMRegisters.LINKER_MODE.get(), next.ordinal());
        return next;
    }
}
