/*
 * Carries the server's reply to a ToolMeStockRequestPkt: item ids mapped to their ME stock counts.
 * encode writes at most MAX_ITEMS entries after a leading count, and decode reads the same count
 * and shape back. handle passes the map on the main thread to a single static consumer that the
 * client sets with setClientHandler.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Tool-ME item stock: the stored count of each requested item (capped in number) that the ME grid
 * actually holds, handed to the client handler.
 */
public record ToolMeStockPkt(Map<ResourceLocation, Long> stock) implements CustomPacketPayload {
    public static final Type<ToolMeStockPkt> TYPE = new Type<>(Ref.id("tool_me_stock"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolMeStockPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), ToolMeStockPkt::decode);

    public static void encode(ToolMeStockPkt pkt, FriendlyByteBuf buf) {
        // The count is capped at MAX_ITEMS (128), so a 200-entry map writes n = 128.
        int n = Math.min(ToolMeStockRequestPkt.MAX_ITEMS, pkt.stock.size());
        buf.writeVarInt(n);
        int i = 0;
        for (var e : pkt.stock.entrySet()) {
            // Only the first n entries are sent, in the map's own iteration order; the rest are
            // dropped.
            if (i++ >= n) break;
            buf.writeResourceLocation(e.getKey());
            buf.writeVarLong(e.getValue());
        }
    }

    public static ToolMeStockPkt decode(FriendlyByteBuf buf) {
        // decode applies the same cap, so at most 128 pairs are read whatever count arrives.
        int n = Math.min(ToolMeStockRequestPkt.MAX_ITEMS, buf.readVarInt());
        // LinkedHashMap keeps the entries in the order they were written.
        Map<ResourceLocation, Long> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            map.put(buf.readResourceLocation(), buf.readVarLong());
        }
        return new ToolMeStockPkt(map);
    }

    public static void handle(ToolMeStockPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If no handler has been set, the reply is simply ignored.
            if (clientHandler != null) clientHandler.accept(pkt.stock);
        });
    }

    /** Stays null until a handler is set. */
    @Nullable
    private static java.util.function.Consumer<Map<ResourceLocation, Long>> clientHandler;

    /**
     * Each call replaces the previous handler; only one consumer is ever active.
     */
    public static void setClientHandler(java.util.function.Consumer<Map<ResourceLocation, Long>> handler) {
        clientHandler = handler;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
