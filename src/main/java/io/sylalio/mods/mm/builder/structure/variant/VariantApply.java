/*
 * Rewrites a buildable structure so that positions holding a rule's slot block get the blocks a
 * player picked per category. forTool finds the first matching rule for the structure id and
 * passes the picks stored on the tool to apply. apply filters those picks through choices,
 * collects the slot positions and sorts them with SLOT_ORDER. It then asks
 * VariantDistribution.assign for one block or gap per sorted slot and rebuilds the placement list.
 * A missing rule, an unresolvable slot, an empty pick set or a structure without slot blocks
 * returns the input object as it was.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Applies a {@link VariantRule} to a configuration's base structure: every slot block is swapped to
 * whatever blocks the player picked per category.
 *
 * <p>A structure with no rule, or a tool with no selections, comes back untouched.
 */
public final class VariantApply {

    /**
     * Static helpers only, so there are no instances.
     */
    private VariantApply() {}

    /**
     * The structure a builder's Shift-click places: the base structure with its slot blocks swapped
     * for the tool's picks, or the base structure untouched when there's no rule or nothing selected.
     */
    public static BuildableStructure forTool(BuildableStructure structure, ItemStack tool, VariantRules rules) {
        VariantRule rule = rules.ruleFor(structure.id());
        if (rule == null) {
            return structure;
        }
        // Even with a rule, apply hands back the same structure when the tool's picks yield no
        // usable choice.
        return apply(structure, rule, ToolData.variants(tool, structure.id()));
    }

    /** Resolved blocks for a category, skipping ids that didn't resolve. */
    public static List<Block> blocks(VariantRule.Category category) {
        List<Block> out = new ArrayList<>();
        // Keeps the order of category.blocks(). Ids that do not resolve are dropped, so the result
        // can be shorter than the category list.
        for (ResourceLocation id : category.blocks()) {
            Block block = resolve(id);
            if (block != null) {
                out.add(block);
            }
        }
        return out;
    }

    @Nullable
    public static Block resolve(ResourceLocation id) {
        Block block = BuiltInRegistries.BLOCK.get(id);
        // Treats both an unregistered id and Blocks.AIR as unresolved, so callers never
        // receive that block as a slot or a replacement.
        return block == null || block == Blocks.AIR ? null : block;
    }

    /** How many slot blocks the base structure has. */
    public static int slotCount(BuildableStructure structure, VariantRule rule) {
        Block slot = resolve(rule.slot());
        // An unresolvable slot can match no placement, so the count is 0.
        if (slot == null) {
            return 0;
        }
        int count = 0;
        for (BuildableStructure.Placement placement : structure.blocks()) {
            // Uses the same is(slot) test as apply, so this count equals the number of slot
            // positions apply would fill.
            if (placement.state().is(slot)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Choices for every category that was picked with a block still listed in that category, using
     * resolved blocks and the picked counts.
     */
    public static List<VariantDistribution.Choice<Block>> choices(VariantRule rule,
                                                                  Map<String, VariantDistribution.Choice<ResourceLocation>> picked) {
        List<VariantDistribution.Choice<Block>> out = new ArrayList<>();
        for (VariantRule.Category category : rule.categories()) {
            VariantDistribution.Choice<ResourceLocation> pick = picked.get(category.name());
            // Skips a category with no pick, a pick with a null block, or a pick whose block is no
            // longer listed in that category, so stale picks are never applied.
            if (pick == null || pick.block() == null || !category.blocks().contains(pick.block())) {
                continue;
            }
            Block block = resolve(pick.block());
            if (block != null) {
                // The count passes through unchanged, including VariantDistribution.AUTO.
                out.add(new VariantDistribution.Choice<>(block, pick.count()));
            }
        }
        return out;
    }

    /**
     * Returns the structure with every slot block swapped for the player's picks, or the structure
     * untouched if nothing was picked. {@code picked} maps category name → the chosen block and
     * count (see {@link ToolData#variants}); only blocks still legal in their category are applied.
     *
     * <p>Slot blocks are filled <em>in order</em> of their position ({@link VariantDistribution}) so
     * the result is deterministic and slots a category doesn't cover keep the base block. Counts
     * clamp to the slot budget, unfilled capacity spreads across the Auto categories, over-allocation
     * trims in category order.
     */
    public static BuildableStructure apply(BuildableStructure structure, VariantRule rule,
                                           Map<String, VariantDistribution.Choice<ResourceLocation>> picked) {
        Block slot = resolve(rule.slot());
        List<VariantDistribution.Choice<Block>> choices = choices(rule, picked);
        // Both checks run before any scan, and either failure returns the same instance.
        if (slot == null || choices.isEmpty()) {
            return structure;
        }

        List<BlockPos> slots = new ArrayList<>();
        for (BuildableStructure.Placement placement : structure.blocks()) {
            if (placement.state().is(slot)) {
                slots.add(placement.pos());
            }
        }
        // A rule that matches but whose slot block never appears in the structure also leaves the
        // structure as it was.
        if (slots.isEmpty()) {
            return structure;
        }
        // Deterministic, player-independent order, so division by category is stable.
        slots.sort(SLOT_ORDER);

        // assign returns exactly slots.size() entries, and entry i belongs to slots.get(i); a null
        // entry keeps the base block. Example: 6 slots with choices stone×2 and cobblestone AUTO
        // gives stone, stone, then four cobblestone in Y, X, Z order.
        List<@Nullable Block> filled = VariantDistribution.assign(slots.size(), choices).slots();
        Map<BlockPos, Block> replace = new HashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            if (filled.get(i) != null) {
                replace.put(slots.get(i), filled.get(i));
            }
        }

        // Keeps the original placement order. A matched position gets the replacement block's
        // default state, which is built from the block alone, so no property of the old slot
        // state carries over.
        List<BuildableStructure.Placement> out = new ArrayList<>(structure.blockCount());
        for (BuildableStructure.Placement placement : structure.blocks()) {
            Block block = replace.get(placement.pos());
            out.add(block == null ? placement : new BuildableStructure.Placement(placement.pos(), block.defaultBlockState()));
        }
        // The id and size are unchanged; only the placement list differs.
        return BuildableStructure.of(structure.id(), structure.size(), out);
    }

    /** Stable slot order: by Y, then X, then Z. */
    private static final Comparator<BlockPos> SLOT_ORDER = Comparator
            .<BlockPos>comparingInt(BlockPos::getY)
            .thenComparingInt(BlockPos::getX)
            .thenComparingInt(BlockPos::getZ);
}
