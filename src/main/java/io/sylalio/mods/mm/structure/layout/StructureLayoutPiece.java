package io.sylalio.mods.mm.structure.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.piece.StructurePiece;
import io.sylalio.mods.mm.piece.modifier.MMStructurePieceModifierRegistry;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * What one layout key stands for: its piece, its piece modifiers, and the rules its JSON sets
 * ({@code allowHelper}, {@code allowPort}, {@code allowAnywhere}, {@code minPorts}, {@code maxPorts},
 * {@code replaceWith}). Compared by identity, so two keys with the same rules stay apart.
 */
public class StructureLayoutPiece {
    private final StructureKeyChar key;
    private final StructurePiece piece;
    @Nullable
    private final JsonObject json;
    private final List<StructurePieceModifier> modifiers;

    public StructureLayoutPiece(StructureKeyChar key, StructurePiece piece, @Nullable JsonObject json, List<StructurePieceModifier> modifiers) {
        this.key = key;
        this.piece = piece;
        this.json = json;
        this.modifiers = modifiers;
    }

    /** A key's JSON: its piece, and optionally {@code "modifiers": [...]} and the rules above. */
    public static StructureLayoutPiece parse(StructureKeyChar key, JsonObject json) {
        List<StructurePieceModifier> modifiers = new ArrayList<>();
        if (json.has("modifiers")) {
            for (JsonElement element : json.getAsJsonArray("modifiers")) {
                modifiers.add(MMStructurePieceModifierRegistry.parse(element.getAsJsonObject()));
            }
        }
        return new StructureLayoutPiece(key, StructurePiece.parse(json), json, List.copyOf(modifiers));
    }

    StructureKeyChar key() {
        return key;
    }

    public StructurePiece piece() {
        return piece;
    }

    @Nullable
    public JsonObject json() {
        return json;
    }

    public List<StructurePieceModifier> modifiers() {
        return modifiers;
    }

    /** Whether a helper may stand in one of the key's cells (the structure's own seating). */
    public boolean allowsHelper() {
        return flag("allowHelper");
    }

    /** Whether a port may stand in one of the key's cells instead of its block. */
    public boolean allowsPort() {
        return flag("allowPort");
    }

    /** Whether the key's ports may stand in the cells of other such port keys. */
    public boolean allowsAnywhere() {
        return flag("allowAnywhere");
    }

    /** The key's {@code "minPorts"} or {@code "maxPorts"}, if it sets it. */
    public OptionalInt declaredPorts(String name) {
        return json != null && json.has(name) ? OptionalInt.of(json.get(name).getAsInt()) : OptionalInt.empty();
    }

    private boolean flag(String name) {
        return json != null && json.has(name) && json.get(name).getAsBoolean();
    }

    /** The layout key as a string, e.g. {@code "#"}. */
    public String valueId() {
        return String.valueOf(key.character());
    }

    /** Whether the cell at absolutePos holds the key's piece and meets its modifiers. */
    public boolean formed(Level level, BlockPos absolutePos, StructureModel model, Rotation rotation) {
        return piece.formed(level, absolutePos, rotation) && modifiersFormed(level, absolutePos, model, rotation);
    }

    boolean modifiersFormed(Level level, BlockPos absolutePos, StructureModel model, Rotation rotation) {
        for (StructurePieceModifier modifier : modifiers) {
            if (!modifier.formed(level, absolutePos, model, rotation)) {
                return false;
            }
        }
        return true;
    }
}
