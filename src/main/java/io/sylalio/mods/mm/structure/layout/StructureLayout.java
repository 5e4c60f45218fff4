package io.sylalio.mods.mm.structure.layout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.piece.PortStructurePiece;
import io.sylalio.mods.mm.piece.StructurePiece;
import io.sylalio.mods.mm.structure.HelperSlotOverrides;
import io.sylalio.mods.mm.structure.StructureModel;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * A structure's layout: its key grid, the piece each key stands for, and how it matches the blocks
 * around a controller in each of the four rotations.
 */
@Getter
public class StructureLayout {
    /** Marks the controller's own cell in the layout; the matcher never looks at it. */
    public static final char CONTROLLER = '@';
    /** Blocks that may stand in for a key's block in the cells the helper rule seats. */
    public static final TagKey<Block> HELPERS = TagKey.create(Registries.BLOCK, Ref.id("helpers"));

    private final StructureCharGrid charGrid;
    private final Map<StructureKeyChar, StructureLayoutPiece> pieces;
    /** How many helpers the structure fits; -1 for no limit. */
    private final int maxHelpers;
    /** Every piece at its position relative to the controller, per rotation. */
    private final Map<Rotation, List<PositionedLayoutPiece>> rotatedPositionedPieces = new EnumMap<>(Rotation.class);
    /** The cells of each rotation, the controller's among them, packed relative to the controller. */
    @Getter(AccessLevel.NONE)
    private final Map<Rotation, LongSet> cells = new EnumMap<>(Rotation.class);
    /** Null when no key can trade its block for a port, so port keys match like any other. */
    @Getter(AccessLevel.NONE)
    @Nullable
    private final PortSlots portSlots;

    public StructureLayout(StructureCharGrid charGrid, Map<StructureKeyChar, StructureLayoutPiece> pieces, int maxHelpers) {
        this.charGrid = charGrid;
        this.pieces = pieces;
        this.maxHelpers = maxHelpers;
        BlockPos controller = charGrid.getControllerPos();
        for (Rotation rotation : Rotation.values()) {
            List<PositionedLayoutPiece> list = new ArrayList<>();
            LongSet rotationCells = new LongOpenHashSet();
            rotationCells.add(BlockPos.ZERO.asLong());
            for (int y = 0; y < charGrid.height(); y++) {
                List<String> rows = charGrid.layer(y);
                for (int z = 0; z < rows.size(); z++) {
                    for (int x = 0; x < rows.get(z).length(); x++) {
                        StructureLayoutPiece piece = pieces.get(new StructureKeyChar(rows.get(z).charAt(x)));
                        if (piece != null) {
                            BlockPos relative = new BlockPos(x - controller.getX(), y - controller.getY(), z - controller.getZ());
                            list.add(new PositionedLayoutPiece(relative.rotate(rotation), piece));
                            rotationCells.add(relative.rotate(rotation).asLong());
                        }
                    }
                }
            }
            rotatedPositionedPieces.put(rotation, List.copyOf(list));
            cells.put(rotation, rotationCells);
        }
        portSlots = PortSlots.of(this, getPositionedPieces(), pieces);
    }

    /**
     * Reads {@code "layout"}: layers from the bottom up, each a list of rows along z, each row a
     * string along x; a space is a cell the structure does not care about and {@link #CONTROLLER} the
     * controller's cell. {@code "keys"} maps each other character to its piece.
     */
    public static StructureLayout parse(JsonObject json) {
        if (!json.has("keys") || !json.get("keys").isJsonObject()) {
            throw new JsonParseException("Missing 'keys'");
        }
        if (!json.has("layout") || !json.get("layout").isJsonArray()) {
            throw new JsonParseException("Missing 'layout'");
        }
        Map<StructureKeyChar, StructureLayoutPiece> pieces = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("keys").entrySet()) {
            String name = entry.getKey();
            if (name.length() != 1 || name.charAt(0) == ' ' || name.charAt(0) == CONTROLLER) {
                throw new JsonParseException("Key '" + name + "' must be one character other than a space and " + CONTROLLER);
            }
            StructureKeyChar key = new StructureKeyChar(name.charAt(0));
            try {
                pieces.put(key, StructureLayoutPiece.parse(key, entry.getValue().getAsJsonObject()));
            } catch (RuntimeException e) {
                throw new JsonParseException("Key '" + name + "': " + e.getMessage(), e);
            }
        }
        List<List<String>> layers = new ArrayList<>();
        BlockPos controller = null;
        JsonArray layout = json.getAsJsonArray("layout");
        for (int y = 0; y < layout.size(); y++) {
            List<String> rows = new ArrayList<>();
            JsonArray layer = layout.get(y).getAsJsonArray();
            for (int z = 0; z < layer.size(); z++) {
                String row = layer.get(z).getAsString();
                for (int x = 0; x < row.length(); x++) {
                    char c = row.charAt(x);
                    if (c == CONTROLLER) {
                        if (controller != null) {
                            throw new JsonParseException("The layout has more than one controller cell '" + CONTROLLER + "'");
                        }
                        controller = new BlockPos(x, y, z);
                    } else if (c != ' ' && !pieces.containsKey(new StructureKeyChar(c))) {
                        throw new JsonParseException("Layout key '" + c + "' is not in 'keys'");
                    }
                }
                rows.add(row);
            }
            layers.add(List.copyOf(rows));
        }
        if (controller == null) {
            throw new JsonParseException("The layout has no controller cell '" + CONTROLLER + "'");
        }
        int maxHelpers = json.has("maxHelpers") ? json.get("maxHelpers").getAsInt() : -1;
        return new StructureLayout(new StructureCharGrid(List.copyOf(layers), controller), Collections.unmodifiableMap(pieces), maxHelpers);
    }

    /** Every piece at its position relative to the controller, unrotated. */
    public List<PositionedLayoutPiece> getPositionedPieces() {
        return rotatedPositionedPieces.get(Rotation.NONE);
    }

    /** Whether pos is one of the structure's cells (its controller's included) in that rotation. */
    public boolean contains(BlockPos controllerPos, Rotation rotation, BlockPos pos) {
        return cells.get(rotation).contains(pos.subtract(controllerPos).asLong());
    }

    public static boolean isPortPiece(StructurePiece piece) {
        return piece instanceof PortStructurePiece;
    }

    /** The helper rule on the calling side: a saved override, else the structure's own seating. */
    public static HelperSlotOverrides.Rule helperRule(Level level, StructureModel model) {
        return HelperSlotOverrides.effective(model, level.isClientSide());
    }

    /** Whether a helper stands in the piece's cell and the rule seats helpers on its key. */
    public static boolean isHelperInPlace(Level level, BlockPos controllerPos, PositionedLayoutPiece piece, HelperSlotOverrides.Rule rule) {
        return rule.keys().contains(piece.piece().key().character())
            && level.getBlockState(piece.findAbsolutePos(controllerPos)).is(HELPERS);
    }

    /** Whether count helpers fit: up to the rule's limit, or with -1 there the layout's own. */
    public boolean helperFits(HelperSlotOverrides.Rule rule, int count) {
        int max = rule.maxHelpers() >= 0 ? rule.maxHelpers() : maxHelpers;
        return max < 0 || count <= max;
    }

    /** Whether the piece's key lets its ports stand in other such keys' cells. */
    public boolean isAnywhere(StructurePiece piece) {
        for (StructureLayoutPiece key : pieces.values()) {
            if (key.piece() == piece) {
                return key.allowsAnywhere();
            }
        }
        return false;
    }

    /**
     * Whether the block at pos is one the piece takes, whatever its state (a port standing in another
     * key's cell is not turned as that cell is), and the key's modifiers hold there.
     */
    public boolean candidateMatches(StructureLayoutPiece key, StructurePiece piece, Level level, BlockPos pos, Rotation rotation, StructureModel model) {
        return piece.isCandidate(level, pos) && key.modifiersFormed(level, pos, model, rotation);
    }

    /** Tries each rotation at the controller's position. */
    public Match match(Level level, BlockPos controllerPos, StructureModel model) {
        List<PositionedLayoutPiece> closest = null;
        for (Rotation rotation : Rotation.values()) {
            List<PositionedLayoutPiece> missing = missing(level, controllerPos, model, rotation);
            if (missing.isEmpty()) {
                return new Match(rotation, List.of());
            }
            if (closest == null || missing.size() < closest.size()) {
                closest = missing;
            }
        }
        return new Match(null, closest.stream().map(piece -> piece.findAbsolutePos(controllerPos)).toList());
    }

    /** The positions that keep the structure from forming in this rotation. */
    private List<PositionedLayoutPiece> missing(Level level, BlockPos controllerPos, StructureModel model, Rotation rotation) {
        List<PositionedLayoutPiece> positioned = rotatedPositionedPieces.get(rotation);
        if (portSlots != null) {
            return portSlots.missing(level, controllerPos, model, positioned, rotation, false);
        }
        List<PositionedLayoutPiece> missing = new ArrayList<>();
        HelperSlotOverrides.Rule rule = helperRule(level, model);
        int helpers = 0;
        for (PositionedLayoutPiece piece : positioned) {
            if (piece.formed(level, controllerPos, model, rotation)) {
                continue;
            }
            // Only the first helpers up to the limit are taken; a later one is missing.
            if (isHelperInPlace(level, controllerPos, piece, rule) && helperFits(rule, ++helpers)) {
                continue;
            }
            missing.add(piece);
        }
        return missing;
    }

    /**
     * @param rotation the rotation that formed, or null
     * @param missing  when none formed, the absolute positions keeping the closest rotation from it
     */
    public record Match(@Nullable Rotation rotation, List<BlockPos> missing) {
        public boolean formed() {
            return rotation != null;
        }
    }
}
