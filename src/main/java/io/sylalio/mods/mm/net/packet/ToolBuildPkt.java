package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.tool.MultiblockToolItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

// Asks the server to build the target of the multiblock tool held in the given hand.
// Ignored unless the sender is alive, not spectating, not sneaking and has no container
// open; buildTarget does the rest of the checks.
public record ToolBuildPkt(InteractionHand hand) {

    public static void encode(ToolBuildPkt pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.hand);
    }

    public static ToolBuildPkt decode(FriendlyByteBuf buf) {
        return new ToolBuildPkt(buf.m_130066_(InteractionHand.class));
    }

    public static void handle(ToolBuildPkt pkt, Supplier<NetworkEvent.Context> ctx) {
        // The checks and the build run as queued work on the server thread, so the sender, its
        // menu and its held stack are read when the task runs, not when the packet arrived.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_() || player.m_6144_()) {
                return;
            }
            if (player.f_36096_ != player.f_36095_) {
                return;
            }
            // Only the hand named in the packet is read. Any other held item is ignored without a
            // reply.
            ItemStack stack = player.m_21120_(pkt.hand);
            if (stack.m_41720_() instanceof MultiblockToolItem) {
                MultiblockToolItem.buildTarget(player, stack);
            }
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
