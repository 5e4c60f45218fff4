/*
 * Handles a client asking how much of each listed item the ME network linked to its held
 * multiblock tool stores. The id list is capped at MAX_ITEMS when written and read. On the server,
 * handle checks that the sender has a MultiblockToolMenu open and takes the tool from that menu's
 * hand. stock then queries the ME network, and the result goes back to that player only as a
 * ToolMeStockPkt.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.me.MeAccess;
import io.sylalio.mods.mm.builder.me.MeAccessFactory;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: asks which of the given items the linked ME network currently holds.
 * The reply is a {@link ToolMeStockPkt}.
 */
public record ToolMeStockRequestPkt(List<ResourceLocation> items) implements CustomPacketPayload {
    public static final Type<ToolMeStockRequestPkt> TYPE = new Type<>(Ref.id("tool_me_stock_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolMeStockRequestPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), ToolMeStockRequestPkt::decode);

    /** Upper bound on queried item ids (matches {@link ToolMeStockPkt}). */
    public static final int MAX_ITEMS = 128;

    public static void encode(ToolMeStockRequestPkt pkt, FriendlyByteBuf buf) {
        // Ids past MAX_ITEMS are dropped, so a list of 300 sends only its first 128.
        int n = Math.min(MAX_ITEMS, pkt.items.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeResourceLocation(pkt.items.get(i));
        }
    }

    public static ToolMeStockRequestPkt decode(FriendlyByteBuf buf) {
        // The received count is capped again, so no more than 128 ids are read and allocated.
        int n = Math.min(MAX_ITEMS, buf.readVarInt());
        List<ResourceLocation> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            items.add(buf.readResourceLocation());
        }
        return new ToolMeStockRequestPkt(items);
    }

    public static void handle(ToolMeStockRequestPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.player() instanceof ServerPlayer sender ? sender : null;
            // The sender must still have the tool menu open; a missing player or any other menu
            // ends the request with no reply.
            if (player == null || !(player.containerMenu instanceof MultiblockToolMenu menu)) return;
            // The tool is taken from the hand the menu records, not from whichever hand holds an
            // item.
            ItemStack tool = player.getItemInHand(menu.getHand());
            // A reply is sent even when stock returns an empty map, so the client always gets an
            // answer to a valid request.
            PacketDistributor.sendToPlayer(player,
                    new ToolMeStockPkt(stock(player, tool, pkt.items)));
        });
    }

    private static Map<ResourceLocation, Long> stock(ServerPlayer player, ItemStack tool, List<ResourceLocation> items) {
        Map<ResourceLocation, Long> out = new LinkedHashMap<>();
        // The tool must have ME use enabled and a linked network, and ME access must be supported;
        // otherwise the reply is an empty map.
        if (!ToolData.useMe(tool) || ToolData.network(tool) == null || !MeAccessFactory.supported()) return out;
        MeAccess me = MeAccessFactory.forTool(player, tool);
        if (me == null || !me.reachable()) return out;
        // refresh runs once before the loop, so every item is counted from the same refreshed
        // view.
        me.refresh();
        for (ResourceLocation id : items) {
            Item item = BuiltInRegistries.ITEM.get(id);
            // Unknown ids, and ids that resolve to Items.AIR, are skipped.
            if (item == null || item == Items.AIR) continue;
            long count = me.stock(item);
            // Items with zero stock are left out, so the client can treat a missing key as none
            // held.
            if (count > 0) out.put(id, count);
        }
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
