/*
 * Makes a structure piece require, or only preview, camouflage on a framed block. The modifier
 * holds one block id and an optional second one. validateSetup rejects ids that are missing from
 * the block registry. camos() lazily turns the ids into a fixed list that formed,
 * modifyBlockEntity and the debug output share. formed checks the camo only when required is set.
 * The block entity passed to modifyBlockEntity gets the camos as a preview, and the two debug
 * methods report the expected ids beside those found in the world.
 */
package io.sylalio.mods.mm.piece.modifier.framed;

import com.google.gson.JsonObject;

import io.sylalio.mods.mm.builder.FramedCamo;
import io.sylalio.mods.mm.compat.framedblocks.FramedCamos;
import io.sylalio.mods.mm.piece.StructurePieceSetupMetadata;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.util.StructurePieceUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FramedCamoStructurePieceModifier extends StructurePieceModifier {

    private final ResourceLocation camoId;
    @Nullable
    private final ResourceLocation camoTwoId;
    private final boolean required;

    /**
     * Stays null until the first call to camos(), and keeps the resolved list after that.
     */
    private List<FramedCamo> camos;

    public FramedCamoStructurePieceModifier(ResourceLocation camoId, @Nullable ResourceLocation camoTwoId, boolean required) {
        this.camoId = camoId;
        this.camoTwoId = camoTwoId;
        this.required = required;
    }

    @Override
    public String getId() {
        return "framedCamo";
    }

    @Override
    public void validateSetup(StructurePieceSetupMetadata meta, List<Block> requiredBlocks) {
        if (!BuiltInRegistries.BLOCK.containsKey(camoId)) {
            // Any piece whose camo id is unknown stops setup here, with the error text built from
            // the piece's metadata.
            throw new RuntimeException(StructurePieceUtils.errorMessageFor("'camo' field is not a valid block id", meta));
        }
        if (camoTwoId != null && !BuiltInRegistries.BLOCK.containsKey(camoTwoId)) {
            throw new RuntimeException(StructurePieceUtils.errorMessageFor("'camo_two' field is not a valid block id", meta));
        }
    }

    /**
     * Relies on validateSetup having confirmed the ids. The boolean on each FramedCamo marks the
     * first slot as false and the second as true, which is the same flag debugFound passes to
     * FramedCamos.camoBlock. With camo_two set, the list is [camo(false), camo_two(true)]; without
     * it, only the first entry.
     */
    public List<FramedCamo> camos() {
        if (camos == null) {
            List<FramedCamo> resolved = new ArrayList<>();
            resolved.add(new FramedCamo(BuiltInRegistries.BLOCK.get(camoId), false));
            if (camoTwoId != null) {
                resolved.add(new FramedCamo(BuiltInRegistries.BLOCK.get(camoTwoId), true));
            }
            camos = List.copyOf(resolved);
        }
        return camos;
    }

    @Override
    public boolean formed(Level level, BlockPos pos, StructureModel model, Rotation rotation) {
        // When the camo is optional, the piece counts as formed whatever the frame holds.
        if (!required) {
            return true;
        }
        // Every listed camo must match, so with camo_two set, both slots of the framed block have
        // to hold the expected blocks.
        for (FramedCamo camo : camos()) {
            if (!FramedCamos.matches(level, pos, camo)) return false;
        }
        return true;
    }

    @Override
    public BlockState modifyBlockState(BlockState state, BlockEntity be, BlockPos pos) {
        // The state passes through unchanged; only the block entity carries the camo preview.
        return state;
    }

    @Override
    public BlockEntity modifyBlockEntity(BlockState state, BlockEntity be, BlockPos pos) {
        // A null block entity is returned as is, with no preview applied.
        if (be != null) {
            FramedCamos.preview(be, camos());
        }
        return be;
    }

    @Override
    public JsonObject debugExpected(Level level, BlockPos pos, StructureModel model, Rotation rotation, JsonObject json) {
        json.addProperty("camo", camoId.toString());
        if (camoTwoId != null) {
            json.addProperty("camo_two", camoTwoId.toString());
        }
        json.addProperty("require_camo", required);
        return json;
    }

    @Override
    public JsonObject debugFound(Level level, BlockPos pos, StructureModel model, Rotation rotation, JsonObject json) {
        // Found values are written only when the camo is required, to match formed, which ignores
        // the camo otherwise.
        if (!required) return json;
        json.addProperty("camo", describe(FramedCamos.camoBlock(level, pos, false)));
        if (camoTwoId != null) {
            json.addProperty("camo_two", describe(FramedCamos.camoBlock(level, pos, true)));
        }
        return json;
    }

    private static String describe(@Nullable Block block) {
        // A null block, meaning no camo is found, is shown as "none"; otherwise the block's
        // registry id is used.
        return block == null ? "none" : BuiltInRegistries.BLOCK.getKey(block).toString();
    }
}
