/*
 * Client-side cache of item counts answered by the server, with request throttling. requestIfDue
 * sends a request packet of item ids. The answer reaches accept through the handler set in
 * register and replaces the whole map. All state is static and shared by every caller on the
 * client.
 */
package io.sylalio.mods.mm.client.tool;

import io.sylalio.mods.mm.net.packet.ToolMeStockPkt;
import io.sylalio.mods.mm.net.packet.ToolMeStockRequestPkt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client cache of the ME network's stock per item, as last answered by the server. The cache is only
 * as fresh as the last request. Requests are rate-limited per item set, so asking for a different
 * set goes out immediately.
 */
public final class ClientMeStock {

    /** Minimum ticks between requests for the same item set. */
    private static final int REQUEST_TICKS = 20;

    /**
     * An immutable snapshot that is replaced whole; get returns it as is.
     */
    private static Map<Item, Long> stock = Map.of();
    private static Set<Item> lastAsked = Set.of();
    /**
     * While lastAsked is still the empty set, the first non-empty request cannot match it, so it
     * always goes out.
     */
    private static long lastRequestTick = Long.MIN_VALUE;

    private ClientMeStock() {
    }

    public static Map<Item, Long> get() {
        return stock;
    }

    /** Replaces the cache from a server answer, dropping ids this client can't resolve. */
    public static void accept(Map<ResourceLocation, Long> received) {
        Map<Item, Long> next = new HashMap<>();
        // Ids not registered on this client are dropped.
        received.forEach((id, count) -> {
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item != null) {
                next.put(item, count);
            }
        });
        // Items missing from the answer lose their cached count.
        stock = Map.copyOf(next);
    }

    /**
     * Asks the server for {@code items}' stock, at most once per {@link #REQUEST_TICKS} per set and
     * for at most 128 ids.
     */
    public static void requestIfDue(Collection<Item> items) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there is no game time to throttle against, so nothing is sent.
        if (mc.level == null || items.isEmpty()) {
            return;
        }
        long now = mc.level.getGameTime();
        // The LinkedHashSet drops duplicates. Set equality ignores order, so the same items in a
        // different order count as the same set.
        Set<Item> asked = new LinkedHashSet<>(items);
        // Skips only when the set is unchanged, fewer than 20 ticks have passed and the clock has
        // not gone backwards. Example: a send at tick 100 makes the same set skip at tick 110 and
        // go out at tick 120.
        if (asked.equals(lastAsked) && now - lastRequestTick < REQUEST_TICKS && now >= lastRequestTick) {
            return;
        }
        lastAsked = asked;
        lastRequestTick = now;
        List<ResourceLocation> ids = new ArrayList<>();
        for (Item item : asked) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // Items without a registry key are skipped. Only the first 128 resolvable ids in
            // iteration order are sent.
            if (id != null && ids.size() < ToolMeStockRequestPkt.MAX_ITEMS) {
                ids.add(id);
            }
        }
        PacketDistributor.sendToServer(new ToolMeStockRequestPkt(ids));
    }

    /** Wires the answer packet's client handler. */
    public static void register() {
        // Until this runs, answer packets have no client handler that reaches accept.
        ToolMeStockPkt.setClientHandler(ClientMeStock::accept);
    }
}
