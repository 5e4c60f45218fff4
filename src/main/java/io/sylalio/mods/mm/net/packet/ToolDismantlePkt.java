package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.tool.MultiblockToolItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: take the formed machine whose controller stands at a position apart into the tool's store. */
public record ToolDismantlePkt(InteractionHand hand, BlockPos controller) implements CustomPacketPayload {
    public static final Type<ToolDismantlePkt> TYPE = new Type<>(Ref.id("tool_dismantle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolDismantlePkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> buf.writeEnum(pkt.hand).writeBlockPos(pkt.controller),
        buf -> new ToolDismantlePkt(buf.readEnum(InteractionHand.class), buf.readBlockPos()));

    public static void handle(ToolDismantlePkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a living player with no screen open and the tool in that hand; the tool checks the controller.
            if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
                || player.containerMenu != player.inventoryMenu) {
                return;
            }
            ItemStack stack = player.getItemInHand(pkt.hand);
            if (stack.getItem() instanceof MultiblockToolItem) {
                MultiblockToolItem.dismantle(player, stack, pkt.controller);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
