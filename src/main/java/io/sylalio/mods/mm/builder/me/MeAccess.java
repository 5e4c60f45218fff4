package io.sylalio.mods.mm.builder.me;

import net.minecraft.world.item.Item;

/** The multiblock tool's reach into the ME network it is linked to. */
public interface MeAccess {
    /** Whether the network can be reached now (loaded, powered, in range). */
    boolean reachable();

    /** Reads the network's contents again; stock answers from the last read. */
    void refresh();

    /** How many of the item the network holds. */
    long stock(Item item);

    /** Takes up to count of the item out of the network; returns how many it took. */
    long extract(Item item, long count);
}
