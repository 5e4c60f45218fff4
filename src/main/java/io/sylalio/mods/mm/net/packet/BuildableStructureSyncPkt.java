/*
 * Carries the server's buildable structures to the client. The codec writes a count, then for each
 * structure its id, size, block count and every placement as a position plus a numeric block state
 * id, and reads them back in the same order. The handler replaces the whole client registry with
 * the received list on the main thread.
 */
package io.sylalio.mods.mm.net.packet;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the structures the tool can build, into {@link BuildableStructureRegistry#CLIENT}. */
public record BuildableStructureSyncPkt(List<BuildableStructure> structures) implements CustomPacketPayload {
    public static final Type<BuildableStructureSyncPkt> TYPE = new Type<>(Ref.id("buildable_structure_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildableStructureSyncPkt> STREAM_CODEC = StreamCodec.of(
        (buf, pkt) -> {
            // The count comes first, so the decoder knows how many structures to read and how
            // large to make its list.
            buf.writeVarInt(pkt.structures.size());
            for (BuildableStructure structure : pkt.structures) {
                buf.writeResourceLocation(structure.id());
                buf.writeVarInt(structure.size().getX()).writeVarInt(structure.size().getY()).writeVarInt(structure.size().getZ());
                // The decoder reads exactly this many placements, so blockCount must equal the
                // number of entries in blocks().
                buf.writeVarInt(structure.blockCount());
                for (BuildableStructure.Placement placement : structure.blocks()) {
                    buf.writeBlockPos(placement.pos());
                    // States travel as their numeric ids in the block state table; stateById turns
                    // them back on the client.
                    buf.writeVarInt(Block.getId(placement.state()));
                }
            }
        },
        buf -> {
            int count = buf.readVarInt();
            List<BuildableStructure> structures = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ResourceLocation id = buf.readResourceLocation();
                // Java evaluates arguments left to right, so X, Y and Z are read in the order they
                // were written.
                Vec3i size = new Vec3i(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
                int blocks = buf.readVarInt();
                List<BuildableStructure.Placement> placements = new ArrayList<>(blocks);
                for (int j = 0; j < blocks; j++) {
                    // Position before state, matching the writer's order, again by left-to-right
                    // argument evaluation.
                    placements.add(new BuildableStructure.Placement(buf.readBlockPos(), Block.stateById(buf.readVarInt())));
                }
                // Rebuilt through BuildableStructure.of from the decoded id, size and placements.
                structures.add(BuildableStructure.of(id, size, placements));
            }
            return new BuildableStructureSyncPkt(structures);
        });

    public static void handle(BuildableStructureSyncPkt pkt, IPayloadContext ctx) {
        // The replacement runs as queued work, so it happens on the main thread rather than the
        // network thread.
        ctx.enqueueWork(() -> BuildableStructureRegistry.CLIENT.replace(pkt.structures));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
