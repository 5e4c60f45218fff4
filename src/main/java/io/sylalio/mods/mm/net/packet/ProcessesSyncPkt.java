/*
 * Snapshots a controller's running processes and recipe block reasons on the server with of(). On
 * the client it hands them to the controller menu if that menu shows the same position. Each run
 * carries its recipe id and a progress fraction, and each block reason travels as NBT through its
 * own save and load. Both lists are written count first and read back in the same order.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerMenu;
import io.sylalio.mods.mm.controller.machine.register.MachineProcess;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A machine's runs (recipe and progress) and why recipes are blocked, for the player whose controller screen shows it. */
public record ProcessesSyncPkt(BlockPos pos, List<Run> runs, List<RecipeBlockReason> blockReasons) implements CustomPacketPayload {
    public static final Type<ProcessesSyncPkt> TYPE = new Type<>(Ref.id("processes_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProcessesSyncPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            buf.writeBlockPos(pkt.pos);
            // Runs and reasons each get a VarInt count, which the reader counts down from.
            buf.writeVarInt(pkt.runs.size());
            for (Run run : pkt.runs) {
                buf.writeResourceLocation(run.recipe());
                buf.writeFloat(run.progress());
            }
            buf.writeVarInt(pkt.blockReasons.size());
            // Each reason serialises itself to NBT, and the reader turns it back with
            // RecipeBlockReason.load.
            pkt.blockReasons.forEach(reason -> buf.writeNbt(reason.save()));
        },
        buf -> {
            BlockPos pos = buf.readBlockPos();
            List<Run> runs = new ArrayList<>();
            // Counting down from the read count reads exactly that many entries; a count of 0 or
            // below reads none.
            for (int i = buf.readVarInt(); i > 0; i--) {
                runs.add(new Run(buf.readResourceLocation(), buf.readFloat()));
            }
            List<RecipeBlockReason> reasons = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) {
                RecipeBlockReason reason = RecipeBlockReason.load(buf.readNbt());
                // Reasons that load returns as null are dropped, so the client's list can be
                // shorter than the server's.
                if (reason != null) {
                    reasons.add(reason);
                }
            }
            return new ProcessesSyncPkt(pos, runs, reasons);
        });

    public static ProcessesSyncPkt of(MachineControllerBlockEntity be) {
        List<Run> runs = new ArrayList<>();
        for (MachineProcess process : be.getProcesses()) {
            // Progress is expressed as a share of the process's total ticks, the 0-to-1 fraction
            // that Run describes.
            runs.add(new Run(process.getRecipe().id(), (float) (process.getProgress() / process.ticks())));
        }
        return new ProcessesSyncPkt(be.getBlockPos(), runs, be.getBlockReasons());
    }

    public static void handle(ProcessesSyncPkt pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a client whose open menu is a controller menu for the same position takes the
            // data. Otherwise, for example after the screen has closed, the packet is ignored.
            if (ctx.player().containerMenu instanceof MachineControllerMenu menu && menu.getController().getBlockPos().equals(pkt.pos)) {
                menu.setRuns(pkt.runs);
                menu.setBlockReasons(pkt.blockReasons);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** One run: its recipe and how far it has come, from 0 to 1. */
    public record Run(ResourceLocation recipe, float progress) {
    }
}
