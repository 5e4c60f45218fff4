/*
 * Defines the pattern port block: placing it gives it a PatternPortBlockEntity, and its item
 * tooltip gets four gray translated lines.
 */
package io.sylalio.mods.mm.pattern;

import io.sylalio.mods.mm.util.BlockUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

// The structure part through which AE2 pattern providers push patterns into the machine.
// Behaviour lives in PatternPortBlockEntity; this block adds its tooltip lines.
public class PatternPortBlock extends Block implements EntityBlock {

    public PatternPortBlock() {
        // Uses the block properties shared through BlockUtils.
        super(BlockUtils.createBlockProperties());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each block position gets its own entity, which holds the port's per-block state.
        return new PatternPortBlockEntity(pos, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Adds the keys block.mm.pattern_port.tooltip.1 to .4 in order, so the language files need
        // an entry for each of the four numbers; raising the bound without adding keys would show
        // raw keys in the tooltip.
        for (int line = 1; line <= 4; line++) {
            tooltip.add(Component.translatable("block.mm.pattern_port.tooltip." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
