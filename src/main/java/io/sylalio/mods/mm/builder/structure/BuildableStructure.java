package io.sylalio.mods.mm.builder.structure;

import io.sylalio.mods.mm.piece.BlockStructurePiece;
import io.sylalio.mods.mm.piece.StructurePiece;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.StructureCharGrid;
import io.sylalio.mods.mm.structure.layout.StructureKeyChar;
import io.sylalio.mods.mm.structure.layout.StructureLayout;
import io.sylalio.mods.mm.structure.layout.StructureLayoutPiece;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * What the multiblock tool places for a structure: each block's state at its position from the
 * structure's lowest north-west corner (0, 0, 0), within {@code size}, as the structure stands unturned.
 */
public record BuildableStructure(ResourceLocation id, Vec3i size, List<Placement> blocks) {

    /** A block at its position, with its key's piece modifiers (none for a generated machine's or a synced structure's). */
    public record Placement(BlockPos pos, BlockState state, List<StructurePieceModifier> modifiers) {
        public Placement(BlockPos pos, BlockState state) {
            this(pos, state, List.of());
        }
    }

    public static BuildableStructure of(ResourceLocation id, Vec3i size, List<Placement> blocks) {
        return new BuildableStructure(id, size, List.copyOf(blocks));
    }

    /**
     * A data pack structure as its layout draws it (layer x and row z are the grid's): every key's cell
     * holds the first block its piece lists, in the state the key names, with the key's modifiers, and the
     * controller's cell the structure's controller. A key whose piece lists no block leaves its cells out.
     */
    public static BuildableStructure of(StructureModel model) {
        StructureLayout layout = model.layout();
        StructureCharGrid grid = layout.getCharGrid();
        List<Placement> placements = new ArrayList<>();
        int width = 0;
        int depth = 0;
        for (int y = 0; y < grid.height(); y++) {
            List<String> rows = grid.layer(y);
            depth = Math.max(depth, rows.size());
            for (int z = 0; z < rows.size(); z++) {
                width = Math.max(width, rows.get(z).length());
                for (int x = 0; x < rows.get(z).length(); x++) {
                    char c = rows.get(z).charAt(x);
                    StructureLayoutPiece key = layout.getPieces().get(new StructureKeyChar(c));
                    BlockState state = c == StructureLayout.CONTROLLER
                        ? BuiltInRegistries.BLOCK.get(model.controller()).defaultBlockState()
                        : firstState(key);
                    if (state != null) {
                        placements.add(new Placement(new BlockPos(x, y, z), state, key == null ? List.of() : key.modifiers()));
                    }
                }
            }
        }
        return of(model.id(), new Vec3i(width, grid.height(), depth), placements);
    }

    @Nullable
    private static BlockState firstState(@Nullable StructureLayoutPiece key) {
        if (key == null) {
            return null;
        }
        List<Block> blocks = key.piece().createBlocksSupplier().get();
        return blocks.isEmpty() ? null : placedState(key.piece(), blocks.get(0));
    }

    /** The state a key's piece is placed in when it takes that block. */
    public static BlockState placedState(StructurePiece piece, Block block) {
        return piece instanceof BlockStructurePiece blockPiece ? blockPiece.placedState(block) : block.defaultBlockState();
    }

    public int blockCount() {
        return blocks.size();
    }

    /** The data pack structure's name, else {@code structure.<ns>.<path>} translated (the generated machines'). */
    public Component displayName() {
        StructureModel model = StructureManager.STRUCTURES.getOrDefault(id, StructureManager.CLIENT.get(id));
        return model != null ? model.displayName()
            : Component.translatableWithFallback("structure." + id.getNamespace() + "." + id.getPath().replace('/', '.'), id.toString());
    }

    /** The name of the mod whose blocks the structure is built of (its first block's). */
    public String groupName() {
        String namespace = blocks.isEmpty() ? id.getNamespace() : BuiltInRegistries.BLOCK.getKey(blocks.get(0).state().getBlock()).getNamespace();
        return ModList.get().getModContainerById(namespace).map(container -> container.getModInfo().getDisplayName()).orElse(namespace);
    }

    /** Whether every block has an item, so the tool can take it from a store or an inventory. */
    public boolean buildable() {
        return unbuildableBlock() == null;
    }

    /** The first block with no item form, or null. */
    @Nullable
    public Block unbuildableBlock() {
        for (Placement placement : blocks) {
            if (placement.state().getBlock().asItem() == Items.AIR) {
                return placement.state().getBlock();
            }
        }
        return null;
    }
}
