package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.tool.MultiblockToolItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Asks the server to build the target of the multiblock tool held in the given hand.
// Ignored unless the sender is alive, not spectating, not sneaking and has no container
// open; buildTarget does the rest of the checks.
public record ToolBuildPkt(InteractionHand hand) implements CustomPacketPayload {
    public static final Type<ToolBuildPkt> TYPE = new Type<>(Ref.id("tool_build"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolBuildPkt> STREAM_CODEC =
        StreamCodec.of((buf, pkt) -> encode(pkt, buf), ToolBuildPkt::decode);

    public static void encode(ToolBuildPkt pkt, RegistryFriendlyByteBuf buf) {
        buf.writeEnum(pkt.hand);
    }

    public static ToolBuildPkt decode(RegistryFriendlyByteBuf buf) {
        return new ToolBuildPkt(buf.readEnum(InteractionHand.class));
    }

    public static void handle(ToolBuildPkt pkt, IPayloadContext ctx) {
        // The checks and the build run as queued work on the server thread, so the sender, its
        // menu and its held stack are read when the task runs, not when the packet arrived.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.player() instanceof ServerPlayer p ? p : null;
            if (player == null || !player.isAlive() || player.isSpectator() || player.isShiftKeyDown()) {
                return;
            }
            if (player.containerMenu != player.inventoryMenu) {
                return;
            }
            // Only the hand named in the packet is read. Any other held item is ignored without a
            // reply.
            ItemStack stack = player.getItemInHand(pkt.hand);
            if (stack.getItem() instanceof MultiblockToolItem) {
                MultiblockToolItem.buildTarget(player, stack);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
