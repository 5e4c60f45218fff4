/*
 * Asks the server to rotate the structure that the multiblock tool in a hand will build. The
 * encoder reduces the quarter turns into 0..3, and the handler passes them to
 * MultiblockToolItem.rotate. The handler acts only when a living, non-spectating player holds the
 * tool in that hand.
 */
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

/** Client → server: turn the structure the tool in a hand builds by quarter turns (clockwise when positive). */
public record ToolRotatePkt(InteractionHand hand, int quarterTurns) implements CustomPacketPayload {
    public static final Type<ToolRotatePkt> TYPE = new Type<>(Ref.id("tool_rotate"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolRotatePkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> buf.writeEnum(pkt.hand).writeVarInt(Math.floorMod(pkt.quarterTurns, 4)),
        buf -> new ToolRotatePkt(buf.readEnum(InteractionHand.class), buf.readVarInt()));

    public static void handle(ToolRotatePkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Non-player contexts, dead players and spectators change nothing.
            if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) {
                return;
            }
            ItemStack stack = player.getItemInHand(pkt.hand);
            // If that hand holds anything other than the multiblock tool, the request does
            // nothing.
            if (stack.getItem() instanceof MultiblockToolItem) {
                MultiblockToolItem.rotate(player, stack, pkt.quarterTurns);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
