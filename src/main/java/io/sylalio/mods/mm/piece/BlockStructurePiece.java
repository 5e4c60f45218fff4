package io.sylalio.mods.mm.piece;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.sylalio.mods.mm.util.BlockStateRotation;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A block, or any block of a tag, optionally in a state: {@code "properties"} names values as the
 * structure is drawn, and they turn with the structure (a furnace facing north in the layout faces
 * east when the structure stands turned clockwise).
 */
public class BlockStructurePiece extends StructurePiece {
    @Nullable
    private final Block block;
    @Nullable
    private final TagKey<Block> tag;
    /** Property names to value names; the other properties may have any value. */
    private final Map<String, String> properties;

    public BlockStructurePiece(@Nullable Block block, @Nullable TagKey<Block> tag, Map<String, String> properties) {
        this.block = block;
        this.tag = tag;
        this.properties = properties;
    }

    public static BlockStructurePiece parse(JsonObject json) {
        Map<String, String> properties = new LinkedHashMap<>();
        if (json.has("properties")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("properties").entrySet()) {
                properties.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        String name = json.get("block").getAsString();
        if (name.startsWith("#")) {
            // A tag is only known once the reload that loads it ends, so its members are not checked here.
            ResourceLocation tag = ParserUtils.parseId(new JsonPrimitive(name.substring(1)));
            return new BlockStructurePiece(null, TagKey.create(Registries.BLOCK, tag), Map.copyOf(properties));
        }
        ResourceLocation id = ParserUtils.parseId(json, "block");
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new JsonParseException("Unknown block: " + id);
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockStructurePiece piece = new BlockStructurePiece(block, null, Map.copyOf(properties));
        if (piece.expected(block) == null) {
            throw new JsonParseException("Block " + id + " has no state " + properties);
        }
        return piece;
    }

    @Override
    public boolean formed(Level level, BlockPos pos, Rotation rotation) {
        BlockState state = level.getBlockState(pos);
        if (!isCandidate(state)) {
            return false;
        }
        if (properties.isEmpty()) {
            return true;
        }
        BlockState expected = expected(state.getBlock());
        if (expected == null) {
            return false;
        }
        // The values are given for the structure as drawn, so the placed state is turned back to the drawing.
        BlockState drawn = BlockStateRotation.unrotate(state, rotation);
        for (String name : properties.keySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (!drawn.getValue(property).equals(expected.getValue(property))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCandidate(Level level, BlockPos pos) {
        return isCandidate(level.getBlockState(pos));
    }

    private boolean isCandidate(BlockState state) {
        return block != null ? state.is(block) : state.is(tag);
    }

    @Override
    public Supplier<List<Block>> createBlocksSupplier() {
        if (block != null) {
            return () -> List.of(block);
        }
        return () -> StreamSupport.stream(BuiltInRegistries.BLOCK.getTagOrEmpty(tag).spliterator(), false)
            .map(Holder::value)
            .toList();
    }

    /** The state a builder places for one of the piece's blocks: the named values set, as the structure is drawn. */
    public BlockState placedState(Block block) {
        BlockState state = expected(block);
        return state != null ? state : block.defaultBlockState();
    }

    /** The block's default state with the named values set, or null when it lacks one of them. */
    @Nullable
    private BlockState expected(Block block) {
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            state = property == null ? null : with(state, property, entry.getValue());
            if (state == null) {
                return null;
            }
        }
        return state;
    }

    @Nullable
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }
}
