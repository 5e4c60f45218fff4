/*
 * Lets an operator with the multiblock tool's menu open file a structure under a gallery category.
 * The server's StructureCategories store takes the edit through set. Only when set returns true is
 * the full snapshot broadcast to all players as a StructureCategoriesSyncPkt.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.tool.MultiblockToolMenu;
import io.sylalio.mods.mm.tool.StructureCategories;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/// Client → server: an operator files a structure under a gallery category (empty: under none); every
/// player gets the categories again when they change.
public record StructureCategoryEditPkt(ResourceLocation structure, String category) implements CustomPacketPayload {
    public static final Type<StructureCategoryEditPkt> TYPE = new Type<>(Ref.id("structure_category_edit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureCategoryEditPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeResourceLocation(pkt.structure);
            // The name shares StructureCategories.MAX_NAME with the sync packet, so any name that
            // decodes here also fits when it is broadcast.
            buf.writeUtf(pkt.category, StructureCategories.MAX_NAME);
        },
        buf -> new StructureCategoryEditPkt(buf.readResourceLocation(), buf.readUtf(StructureCategories.MAX_NAME)));

    public static void handle(StructureCategoryEditPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // As for helper slot edits: operators (level 2) with the tool's menu open.
            if (!(ctx.player() instanceof ServerPlayer sender) || !sender.hasPermissions(2) || !(sender.containerMenu instanceof MultiblockToolMenu)) {
                return;
            }
            // Categories are held per server and fetched from the sender's server.
            StructureCategories categories = StructureCategories.get(sender.getServer());
            // Only a true result from set triggers the broadcast; otherwise no player is told
            // anything.
            if (categories.set(pkt.structure, pkt.category)) {
                // Every player gets the whole snapshot rather than just the edited entry.
                PacketDistributor.sendToAllPlayers(new StructureCategoriesSyncPkt(categories.snapshot()));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
