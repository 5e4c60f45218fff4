/*
 * Moves the linker item in the named hand to its next mode on a client's request, and shows the
 * player the new mode's display name over the hotbar. The handler runs on the main thread. It
 * ignores senders that are not living, non-spectating server players, and hands that do not hold a
 * linker.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.networklink.LinkerItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the linker in a hand goes to its next mode, which the player sees over the hotbar. */
public record CycleLinkerModePkt(InteractionHand hand) implements CustomPacketPayload {
    public static final Type<CycleLinkerModePkt> TYPE = new Type<>(Ref.id("cycle_linker_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleLinkerModePkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> buf.writeEnum(pkt.hand),
        buf -> new CycleLinkerModePkt(buf.readEnum(InteractionHand.class)));

    public static void handle(CycleLinkerModePkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) {
                return;
            }
            ItemStack stack = player.getItemInHand(pkt.hand);
            if (stack.getItem() instanceof LinkerItem) {
                // cycleMode changes the stack and returns the new mode. The true flag sends the
                // text to the action bar rather than chat.
                player.displayClientMessage(Component.translatable("gui.mm.linker.mode", LinkerItem.cycleMode(stack).displayName()), true);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
