package io.sylalio.mods.mm.piece;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;

/**
 * What a layout key asks for at each of its cells: a block or one of a block tag's, in the state the
 * key names ({@link BlockStructurePiece}), or a port of a port type ({@link PortStructurePiece}).
 */
public abstract class StructurePiece {

    /** Whether the block at pos is what the piece asks for, in a structure turned by rotation. */
    public abstract boolean formed(Level level, BlockPos pos, Rotation rotation);

    /** Whether the block at pos is one the piece takes, whatever its state. */
    public abstract boolean isCandidate(Level level, BlockPos pos);

    /** The blocks a builder may place for the piece. */
    public abstract Supplier<List<Block>> createBlocksSupplier();

    /** A key's piece: {@code {"port": type, "input": bool}} or {@code {"block": id or "#tag", "properties": {...}}}. */
    public static StructurePiece parse(JsonObject json) {
        if (json.has("port")) {
            return PortStructurePiece.parse(json);
        }
        if (json.has("block")) {
            return BlockStructurePiece.parse(json);
        }
        throw new JsonParseException("A key needs a 'block' or a 'port'");
    }
}
