/*
 * Handles a request, on the server, to open one of two screens for a single machine the player is
 * already using. The payload is a block position plus a flag choosing the screen. The codec writes
 * the position and then the flag, and reads them back in that same order. The handler runs on the
 * game thread and finds the machine through the player's current menu. It acts only when that
 * machine sits at the position named in the packet.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;
import io.sylalio.mods.mm.controller.single.register.SingleMachineBlockEntity;
import io.sylalio.mods.mm.controller.single.register.SingleMachineMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record OpenMachineScreenPkt(BlockPos pos, boolean controller)
        implements CustomPacketPayload {

    public static final Type<OpenMachineScreenPkt> TYPE = new Type<>(Ref.id("open_machine_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenMachineScreenPkt> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The decoder below reads the position before the boolean, so this write order
                // must stay in step with it or the flag would be misread.
                buf.writeBlockPos(pkt.pos());
                buf.writeBoolean(pkt.controller());
            },
            buf -> new OpenMachineScreenPkt(buf.readBlockPos(), buf.readBoolean()));

    public static void handle(OpenMachineScreenPkt pkt, IPayloadContext context) {
        // enqueueWork defers the body to the game thread, so the menu and block entity are only
        // touched there and not on the network thread.
        context.enqueueWork(() -> {
            // Senders that are not server players, and players whose open menu no longer passes
            // stillValid, are dropped without a reply.
            if (!(context.player() instanceof ServerPlayer player) || !player.containerMenu.stillValid(player)) {
                return;
            }
            SingleMachineBlockEntity machine = openMachine(player);
            // The position check ties the request to the machine the player already has open, so a
            // packet naming any other block does nothing.
            if (machine == null || !machine.getBlockPos().equals(pkt.pos())) {
                return;
            }
            if (pkt.controller()) {
                machine.openController(player);
            } else {
                machine.openSlots(player);
            }
        });
    }

    @Nullable
    private static SingleMachineBlockEntity openMachine(ServerPlayer player) {
        // Looks at two menu kinds: a SingleMachineMenu gives its machine directly, and a
        // MachineControllerMenu counts only if its block entity is a SingleMachineBlockEntity; any
        // other menu yields null, which handle treats as a no-op.
        if (player.containerMenu instanceof SingleMachineMenu menu) {
            return menu.getMachine();
        }
        if (player.containerMenu instanceof MachineControllerMenu menu && menu.getBe().getBlockEntity() instanceof SingleMachineBlockEntity machine) {
            return machine;
        }
        return null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
