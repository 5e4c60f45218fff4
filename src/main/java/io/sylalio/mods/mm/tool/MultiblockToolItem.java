package io.sylalio.mods.mm.tool;

import io.sylalio.mods.mm.builder.AssemblyPlanner;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.net.packet.ToolHudPkt;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The multiblock tool. Using it opens its menu (the store and the structure pages). It builds the
 * structure picked in it in front of the player from its store and the player's inventory, assembles
 * the rest of a machine around a placed controller, and dismantles a formed machine into its store.
 * The player hears how each went on the action bar ({@link ToolHudPkt}).
 */
public class MultiblockToolItem extends Item {
    /** How far (squared) a controller the tool works on may be from the player. */
    private static final double REACH_SQR = 64;

    public MultiblockToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MultiblockToolMenu(id, inventory, hand), stack.getHoverName()),
                buf -> buf.writeEnum(hand));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Builds the tool's structure in front of the player, or what is left of it when part already
     * stands there. Nothing is placed while something is in the way or blocks are missing.
     */
    public static void buildTarget(ServerPlayer player, ItemStack stack) {
        ResourceLocation id = ToolData.target(stack);
        BuildableStructure structure = id == null ? null : AssemblyPlanner.structure(stack, id, false);
        if (structure == null) {
            hud(player, Component.translatable("tooltip.mm.structure_builder.no_structure"));
            return;
        }
        build(player, stack, structure, AssemblyPlanner.place(structure, player, AssemblyPlanner.rotation(player, stack)));
    }

    /**
     * Places the rest of the machine whose controller stands at pos: the tool's structure when that
     * controller forms it, else the first structure the controller forms, turned the way that keeps the
     * most of what already stands.
     */
    public static void assemble(ServerPlayer player, ItemStack stack, BlockPos pos) {
        if (!(player.level().getBlockEntity(pos) instanceof MachineControllerBlockEntity controller) || !inReach(player, pos)) {
            return;
        }
        ResourceLocation controllerId = controller.getModel().id();
        ResourceLocation target = ToolData.target(stack);
        StructureModel model = target == null ? null : StructureManager.get(target, false);
        if (model == null || !model.controller().equals(controllerId)) {
            model = StructureManager.STRUCTURES.values().stream().filter(s -> s.controller().equals(controllerId)).findFirst().orElse(null);
        }
        BuildableStructure structure = model == null ? null : AssemblyPlanner.structure(stack, model.id(), false);
        if (structure == null) {
            hud(player, Component.translatable("tooltip.mm.structure_builder.no_structure"));
            return;
        }
        BlockPos controllerCell = model.layout().getCharGrid().getControllerPos();
        List<AssemblyPlanner.Planned> best = null;
        AssemblyPlanner.Plan bestPlan = null;
        for (Rotation rotation : Rotation.values()) {
            List<AssemblyPlanner.Planned> placed = AssemblyPlanner.around(structure, controllerCell, pos, rotation);
            AssemblyPlanner.Plan plan = AssemblyPlanner.plan(player.level(), placed, Map.of());
            // Fewest cells in the way, then fewest blocks still to place.
            if (bestPlan == null || plan.blocked().size() < bestPlan.blocked().size()
                || plan.blocked().size() == bestPlan.blocked().size() && plan.placements().size() < bestPlan.placements().size()) {
                best = placed;
                bestPlan = plan;
            }
        }
        build(player, stack, structure, best);
    }

    private static void build(ServerPlayer player, ItemStack stack, BuildableStructure structure, List<AssemblyPlanner.Planned> placed) {
        if (!structure.buildable()) {
            hud(player, Component.translatable("gui.mm.tool.unbuildable", structure.unbuildableBlock().getName()));
            return;
        }
        Set<Item> wanted = AssemblyPlanner.needed(placed).keySet();
        AssemblyPlanner.Plan plan = AssemblyPlanner.plan(player.level(), placed, AssemblyPlanner.available(player, stack, wanted));
        if (!plan.blocked().isEmpty()) {
            hud(player, Component.translatable("gui.mm.tool.hud.blocked", plan.blocked().size(), plan.blocked().get(0).toShortString()));
        } else if (!plan.missing().isEmpty()) {
            MutableComponent list = Component.empty();
            plan.missing().forEach((item, count) -> {
                if (!list.getSiblings().isEmpty()) {
                    list.append(", ");
                }
                list.append(Component.translatable("gui.mm.tool.hud.count", count, new ItemStack(item).getHoverName()));
            });
            hud(player, Component.translatable("gui.mm.tool.hud.missing", list));
        } else {
            AssemblyPlanner.build(player, stack, plan);
            hud(player, Component.translatable("gui.mm.tool.hud.built", structure.displayName(), plan.placements().size() + plan.camouflage().size()));
        }
    }

    /** Takes the formed machine whose controller stands at pos apart, its blocks into the store (what doesn't fit into the inventory). */
    public static void dismantle(ServerPlayer player, ItemStack stack, BlockPos pos) {
        Level level = player.level();
        if (!(level.getBlockEntity(pos) instanceof MachineControllerBlockEntity controller) || !controller.isFormed() || !inReach(player, pos)) {
            return;
        }
        StructureModel structure = controller.getStructure();
        List<BlockPos> cells = new ArrayList<>();
        for (PositionedLayoutPiece piece : structure.layout().getRotatedPositionedPieces().get(controller.getFormedRotation())) {
            cells.add(piece.findAbsolutePos(pos));
        }
        cells.add(pos);
        NonNullList<ItemStack> store = ToolData.store(stack);
        for (BlockPos cell : cells) {
            BlockState state = level.getBlockState(cell);
            Item item = state.getBlock().asItem();
            if (state.isAir() || item == Items.AIR) {
                continue;
            }
            level.removeBlock(cell, false);
            ItemStack left = insert(store, new ItemStack(item));
            if (!left.isEmpty()) {
                player.getInventory().placeItemBackInInventory(left);
            }
        }
        ToolData.setStore(stack, store);
        hud(player, Component.translatable("gui.mm.tool.hud.dismantled", structure.displayName()));
    }

    /** Turns the tool's structure a quarter turn clockwise per step (counter-clockwise for negative steps). */
    public static void rotate(ServerPlayer player, ItemStack stack, int quarterTurns) {
        ToolData.rotate(stack, quarterTurns);
        hud(player, Component.translatable("gui.mm.tool.hud.rotation", ToolData.rotation(stack) * 90));
    }

    /** Adds the stack to the store's equal stacks, then its empty slots; returns what didn't fit. */
    private static ItemStack insert(List<ItemStack> store, ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < store.size() && !stack.isEmpty(); i++) {
                ItemStack there = store.get(i);
                if (pass == 0 && ItemStack.isSameItemSameComponents(there, stack)) {
                    int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    there.grow(moved);
                    stack.shrink(moved);
                } else if (pass == 1 && there.isEmpty()) {
                    store.set(i, stack.copy());
                    stack = ItemStack.EMPTY;
                }
            }
        }
        return stack;
    }

    private static boolean inReach(Player player, BlockPos pos) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH_SQR;
    }

    private static void hud(ServerPlayer player, Component message) {
        PacketDistributor.sendToPlayer(player, new ToolHudPkt(message));
    }
}
