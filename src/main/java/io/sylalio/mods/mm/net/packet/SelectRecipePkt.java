/*
 * Carries a request from a player to choose a recipe on a machine controller, given as a block
 * position and a recipe id string. STREAM_CODEC delegates to encode and decode, and both cap the
 * id at MAX_ID_LENGTH. The handler runs on the game thread. It acts only when the sender is a
 * server player whose open, still-valid MachineControllerMenu belongs to a
 * MachineControllerBlockEntity at the packet's position, and then passes the parsed id to
 * selectRecipe.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SelectRecipePkt implements CustomPacketPayload {

    public static final Type<SelectRecipePkt> TYPE = new Type<>(Ref.id("select_recipe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectRecipePkt> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> encode(buf, pkt),
            buf -> decode(buf));

    /**
     * The same cap is used for writing and reading, so an id longer than this fails encoding or
     * decoding instead of being cut short.
     */
    private static final int MAX_ID_LENGTH = 256;

    private final BlockPos pos;
    private final String recipeId;

    public SelectRecipePkt(BlockPos pos, String recipeId) {
        this.pos = pos;
        this.recipeId = recipeId;
    }

    public static void encode(RegistryFriendlyByteBuf buf, SelectRecipePkt pkt) {
        buf.writeBlockPos(pkt.pos);
        buf.writeUtf(pkt.recipeId, MAX_ID_LENGTH);
    }

    public static SelectRecipePkt decode(RegistryFriendlyByteBuf buf) {
        return new SelectRecipePkt(buf.readBlockPos(), buf.readUtf(MAX_ID_LENGTH));
    }

    public static void handle(SelectRecipePkt pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            // The menu must still be open and valid for the sender; a player who has closed or
            // walked away from the controller cannot select recipes through it.
            if (!(sender.containerMenu instanceof MachineControllerMenu menu) || !menu.stillValid(sender)) {
                return;
            }
            // Matching the block entity's position to the packet keeps the selection on the
            // controller the player actually has open.
            if (menu.getBe().getBlockEntity() instanceof MachineControllerBlockEntity be
                    && be.getBlockPos().equals(pkt.pos)) {
                // An empty string is sent as null to clear the selection; tryParse also returns
                // null for a malformed id, so a bad id reaches selectRecipe the same way as an
                // empty one.
                be.selectRecipe(pkt.recipeId.isEmpty() ? null : ResourceLocation.tryParse(pkt.recipeId));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
