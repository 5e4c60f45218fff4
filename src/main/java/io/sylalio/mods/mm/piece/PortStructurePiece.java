/*
 * Matches a layout cell against a placed port by the port type and direction named in the key's
 * JSON. The parse step refuses a key that no port definition can satisfy by running the same block
 * list a builder gets. The formed and isCandidate checks both look at the block entity at the
 * position, so the block's state plays no part. The supplier looks the blocks up in the port
 * registry each time it is called.
 */
package io.sylalio.mods.mm.piece;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;

/** Any placed port of a port type and direction, e.g. {@code {"port": "mm:item", "input": true}}. */
public class PortStructurePiece extends StructurePiece {
    private final ResourceLocation type;
    private final boolean input;

    public PortStructurePiece(ResourceLocation type, boolean input) {
        this.type = type;
        this.input = input;
    }

    public static PortStructurePiece parse(JsonObject json) {
        ResourceLocation type = ParserUtils.parseId(json, "port");
        // With no 'input' there is no default direction, so the key is refused.
        if (!json.has("input")) {
            throw new JsonParseException("Port key of " + type + " needs 'input'");
        }
        PortStructurePiece piece = new PortStructurePiece(type, json.get("input").getAsBoolean());
        // Ports are defined at start-up, so a structure asking for one nobody defined could never form.
        if (piece.createBlocksSupplier().get().isEmpty()) {
            throw new JsonParseException("No " + (piece.input ? "input" : "output") + " port of type " + type + " is defined");
        }
        return piece;
    }

    /** Ports have no facing, so the rotation does not matter. */
    @Override
    public boolean formed(Level level, BlockPos pos, Rotation rotation) {
        // A position with no block entity, or with one that isn't a port, fails the instanceof
        // test and never forms.
        return level.getBlockEntity(pos) instanceof AbstractPortBlockEntity port
            && port.getModel().type().equals(type) && port.isInput() == input;
    }

    @Override
    public boolean isCandidate(Level level, BlockPos pos) {
        return formed(level, pos, Rotation.NONE);
    }

    @Override
    public Supplier<List<Block>> createBlocksSupplier() {
        // Each port definition is its own block, so one type and direction can match several
        // blocks; for example, two input definitions of mm:item give two blocks.
        return () -> MMPortRegistry.ports().stream()
            .filter(model -> model.type().equals(type) && model.input() == input)
            .map(model -> BuiltInRegistries.BLOCK.get(model.id()))
            .toList();
    }
}
