/*
 * Keeps the ME network position that a linked item stores, and gives NetworkPos two encodings: a
 * codec for saved data and a stream codec for packets. Both carry the dimension as its resource
 * location and rebuild the key under the dimension registry. Both leave the side out when it is
 * null.
 */
package io.sylalio.mods.mm.networklink;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** What a linked item remembers of the ME network it is linked to. */
public final class LinkData {
    private LinkData() {
    }

    /** Where the network was linked: its dimension, the linking block's position and, when known, its side. */
    public record NetworkPos(ResourceKey<Level> dimension, BlockPos pos, @Nullable Direction side) {
        /**
         * In the saved form the side is its direction name under an optional field, so a null side
         * leaves the field out and reads back as null.
         */
        public static final Codec<NetworkPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("dimension").forGetter(n -> n.dimension().location()),
            BlockPos.CODEC.fieldOf("pos").forGetter(NetworkPos::pos),
            Codec.STRING.optionalFieldOf("side").forGetter(n -> Optional.ofNullable(n.side()).map(Direction::getName))
        ).apply(i, (dimension, pos, side) -> new NetworkPos(ResourceKey.create(Registries.DIMENSION, dimension), pos,
            side.map(Direction::byName).orElse(null))));
        public static final StreamCodec<FriendlyByteBuf, NetworkPos> STREAM_CODEC = StreamCodec.of((buf, n) -> {
            buf.writeResourceLocation(n.dimension().location());
            buf.writeBlockPos(n.pos());
            // A var-int can't be null, so -1 stands for no side and any other value is the
            // direction's ordinal.
            buf.writeVarInt(n.side() == null ? -1 : n.side().ordinal());
        }, buf -> {
            // Reads in the order written: dimension, position, side.
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
            BlockPos pos = buf.readBlockPos();
            int side = buf.readVarInt();
            return new NetworkPos(dimension, pos, side < 0 ? null : Direction.values()[side]);
        });
    }
}
