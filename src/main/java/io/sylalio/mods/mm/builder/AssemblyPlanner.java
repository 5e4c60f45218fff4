package io.sylalio.mods.mm.builder;

import io.sylalio.mods.mm.builder.me.MeAccess;
import io.sylalio.mods.mm.builder.me.MeAccessFactory;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.BuilderStructures;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.compat.framedblocks.FramedCamos;
import io.sylalio.mods.mm.piece.modifier.StructurePieceModifier;
import io.sylalio.mods.mm.piece.modifier.framed.FramedCamoStructurePieceModifier;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.StructureCharGrid;
import io.sylalio.mods.mm.structure.layout.StructureKeyChar;
import io.sylalio.mods.mm.structure.layout.StructureLayoutPiece;
import io.sylalio.mods.mm.tool.ToolData;
import io.sylalio.mods.mm.util.BlockStateRotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What the multiblock tool places where: the structure it builds (its variant and tier picks applied),
 * set down in front of the player, and which of its blocks the tool's store, the player's inventory and
 * (when the tool takes from it) the linked ME network lack. The client plans the same way for the
 * hologram and the materials list.
 */
public final class AssemblyPlanner {

    /** One block to place, at its world position, with its key's piece modifiers. */
    public record Planned(BlockPos pos, BlockState state, List<StructurePieceModifier> modifiers) {
        /** The FramedBlocks camos the modifiers put on the block. */
        public List<FramedCamo> camos() {
            return modifiers.stream().flatMap(m -> m instanceof FramedCamoStructurePieceModifier camo ? camo.camos().stream() : Stream.empty()).toList();
        }
    }

    /**
     * @param placements the blocks still to place (cells already holding their block are left out)
     * @param camouflage cells already holding their framed block, and the camos still bare on it
     * @param blocked    cells where something else stands
     * @param missing    items the sources lack, and how many
     */
    public record Plan(List<Planned> placements, Map<BlockPos, List<FramedCamo>> camouflage, List<BlockPos> blocked, Map<Item, Integer> missing) {
        public boolean ready() {
            return blocked.isEmpty() && missing.isEmpty();
        }
    }

    private AssemblyPlanner() {
    }

    /** The structure as the tool builds it on that side, or null for an id neither side knows. */
    @Nullable
    public static BuildableStructure structure(ItemStack tool, ResourceLocation id, boolean clientSide) {
        BuildableStructure base = BuilderStructures.resolve(id, tool, clientSide ? BuildableStructureRegistry.CLIENT : BuildableStructureRegistry.SERVER,
            clientSide ? VariantRules.CLIENT : VariantRules.SERVER);
        StructureModel model = StructureManager.get(id, clientSide);
        return base == null || model == null ? base : withTiers(base, model, ToolData.tiers(tool, id));
    }

    /**
     * A key's cells that still hold the first of several blocks the key takes (not a variant pick) get
     * the block of the key's preferred tier; every cell holding one of its key's blocks (not a variant's)
     * gets the key's piece modifiers.
     */
    public static BuildableStructure withTiers(BuildableStructure structure, StructureModel model, TierPrefs prefs) {
        StructureCharGrid grid = model.layout().getCharGrid();
        List<BuildableStructure.Placement> out = new ArrayList<>(structure.blockCount());
        // Each key's blocks are worked out once, not once per cell.
        Map<StructureLayoutPiece, List<Block>> keyBlocks = new HashMap<>();
        for (BuildableStructure.Placement placement : structure.blocks()) {
            BlockPos pos = placement.pos();
            StructureLayoutPiece key = model.layout().getPieces().get(new StructureKeyChar(grid.valueFromBottom(pos.getX(), pos.getY(), pos.getZ())));
            List<Block> blocks = key == null ? List.of() : keyBlocks.computeIfAbsent(key, k -> k.piece().createBlocksSupplier().get());
            BlockState state = blocks.size() > 1 && placement.state().is(blocks.get(0))
                ? BuildableStructure.placedState(key.piece(), prefs.choose(key.valueId(), blocks)) : placement.state();
            out.add(new BuildableStructure.Placement(pos, state, blocks.contains(state.getBlock()) ? key.modifiers() : List.of()));
        }
        return BuildableStructure.of(structure.id(), structure.size(), out);
    }

    /** The structure's turn: its drawn south side towards the player, then the tool's quarter turns clockwise. */
    public static Rotation rotation(Player player, ItemStack tool) {
        int facing = switch (player.getDirection()) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        return Rotation.values()[(facing + ToolData.rotation(tool)) % 4];
    }

    /**
     * The structure turned and set down in front of the player: its near side on the block ahead of the
     * player, centred on the player, its bottom at the player's feet.
     */
    public static List<Planned> place(BuildableStructure structure, Player player, Rotation rotation) {
        BlockPos far = new BlockPos(structure.size().getX() - 1, structure.size().getY() - 1, structure.size().getZ() - 1).rotate(rotation);
        BlockPos min = new BlockPos(Math.min(0, far.getX()), Math.min(0, far.getY()), Math.min(0, far.getZ()));
        BlockPos max = new BlockPos(Math.max(0, far.getX()), Math.max(0, far.getY()), Math.max(0, far.getZ()));
        Direction facing = player.getDirection();
        BlockPos front = player.blockPosition().relative(facing);
        int x = facing.getAxis() == Direction.Axis.X ? (facing.getStepX() > 0 ? min.getX() : max.getX()) : Math.floorDiv(min.getX() + max.getX(), 2);
        int z = facing.getAxis() == Direction.Axis.Z ? (facing.getStepZ() > 0 ? min.getZ() : max.getZ()) : Math.floorDiv(min.getZ() + max.getZ(), 2);
        BlockPos origin = front.offset(-x, -min.getY(), -z);
        List<Planned> placed = new ArrayList<>(structure.blockCount());
        for (BuildableStructure.Placement placement : structure.blocks()) {
            BlockPos pos = placement.pos().rotate(rotation);
            placed.add(new Planned(origin.offset(pos.getX(), pos.getY(), pos.getZ()), BlockStateRotation.rotate(placement.state(), rotation), placement.modifiers()));
        }
        return placed;
    }

    /**
     * The structure turned about its controller's cell, that cell on the controller standing at controllerPos
     * and left out: the placed controller is what the machine needs there, whichever way it faces.
     */
    public static List<Planned> around(BuildableStructure structure, BlockPos controllerCell, BlockPos controllerPos, Rotation rotation) {
        List<Planned> placed = new ArrayList<>(structure.blockCount());
        for (BuildableStructure.Placement placement : structure.blocks()) {
            BlockPos pos = placement.pos().subtract(controllerCell).rotate(rotation);
            if (!pos.equals(BlockPos.ZERO)) {
                placed.add(new Planned(controllerPos.offset(pos.getX(), pos.getY(), pos.getZ()), BlockStateRotation.rotate(placement.state(), rotation), placement.modifiers()));
            }
        }
        return placed;
    }

    /**
     * Which blocks are still to place, which standing framed blocks still lack a camo, where something is in
     * the way, and what the available items don't cover.
     */
    public static Plan plan(Level level, List<Planned> placed, Map<Item, Integer> available) {
        List<Planned> placements = new ArrayList<>();
        Map<BlockPos, List<FramedCamo>> camouflage = new LinkedHashMap<>();
        List<BlockPos> blocked = new ArrayList<>();
        for (Planned planned : placed) {
            BlockState there = level.getBlockState(planned.pos());
            if (there == planned.state()) {
                List<FramedCamo> bare = planned.camos().stream().filter(camo -> FramedCamos.bare(level, planned.pos(), camo)).toList();
                if (!bare.isEmpty()) {
                    camouflage.put(planned.pos(), bare);
                }
                continue;
            }
            if (there.isAir()) {
                placements.add(planned);
            } else {
                blocked.add(planned.pos());
            }
        }
        Map<Item, Integer> missing = new LinkedHashMap<>();
        needed(placements, camouflage).forEach((item, count) -> {
            int short_ = count - available.getOrDefault(item, 0);
            if (short_ > 0) {
                missing.put(item, short_);
            }
        });
        return new Plan(placements, camouflage, blocked, missing);
    }

    /** The items the blocks to place take, and the camos still bare on standing blocks. */
    private static Map<Item, Integer> needed(List<Planned> placements, Map<BlockPos, List<FramedCamo>> camouflage) {
        Map<Item, Integer> needed = needed(placements);
        count(needed, camouflage.values().stream().flatMap(List::stream).map(FramedCamo::block));
        return needed;
    }

    /** The items the blocks and their camos take, one each, in the order they first come; blocks with no item are left out. */
    public static Map<Item, Integer> needed(Collection<Planned> blocks) {
        Map<Item, Integer> needed = new LinkedHashMap<>();
        for (Planned planned : blocks) {
            count(needed, Stream.concat(Stream.of(planned.state().getBlock()), planned.camos().stream().map(FramedCamo::block)));
        }
        return needed;
    }

    /** Adds one of each block's item to needed; blocks with no item are left out. */
    private static void count(Map<Item, Integer> needed, Stream<Block> blocks) {
        blocks.map(Block::asItem).filter(item -> item != Items.AIR).forEach(item -> needed.merge(item, 1, Integer::sum));
    }

    /**
     * The items the tool's store and the player's main inventory hold, and of the wanted items what the
     * linked ME network holds when the tool takes from it.
     */
    public static Map<Item, Integer> available(Player player, ItemStack tool, Collection<Item> wanted) {
        Map<Item, Integer> available = new LinkedHashMap<>();
        for (List<ItemStack> source : List.of(ToolData.store(tool), player.getInventory().items)) {
            for (ItemStack stack : source) {
                if (!stack.isEmpty()) {
                    available.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
        }
        MeAccess me = me(player, tool);
        if (me != null) {
            me.refresh();
            for (Item item : wanted) {
                available.merge(item, (int) Math.min(Integer.MAX_VALUE / 2, me.stock(item)), Integer::sum);
            }
        }
        return available;
    }

    /** The ME network the tool takes blocks from: only a server player's tool set to use it, and only while reachable. */
    @Nullable
    private static MeAccess me(Player player, ItemStack tool) {
        if (!(player instanceof ServerPlayer server) || !ToolData.useMe(tool) || ToolData.network(tool) == null || !MeAccessFactory.supported()) {
            return null;
        }
        MeAccess me = MeAccessFactory.forTool(server, tool);
        return me != null && me.reachable() ? me : null;
    }

    /**
     * Takes the plan's items from the store first, then the player's inventory, then the ME network, places
     * its blocks and puts their camos on them and the bare camos on its standing framed blocks.
     */
    public static void build(Player player, ItemStack tool, Plan plan) {
        NonNullList<ItemStack> store = ToolData.store(tool);
        Map<Item, Integer> left = new LinkedHashMap<>(needed(plan.placements(), plan.camouflage()));
        for (List<ItemStack> source : List.of(store, player.getInventory().items)) {
            for (ItemStack stack : source) {
                Item item = stack.getItem();
                int taken = Math.min(left.getOrDefault(item, 0), stack.getCount());
                if (taken > 0) {
                    stack.shrink(taken);
                    left.merge(item, -taken, Integer::sum);
                }
            }
        }
        ToolData.setStore(tool, store);
        MeAccess me = me(player, tool);
        if (me != null) {
            left.forEach((item, count) -> {
                if (count > 0) {
                    me.extract(item, count);
                }
            });
        }
        Level level = player.level();
        for (Planned planned : plan.placements()) {
            level.setBlock(planned.pos(), planned.state(), 3);
            planned.camos().forEach(camo -> FramedCamos.apply(level, planned.pos(), player, new ItemStack(camo.block()), camo));
        }
        plan.camouflage().forEach((pos, camos) -> camos.forEach(camo -> FramedCamos.apply(level, pos, player, new ItemStack(camo.block()), camo)));
    }
}
