package io.sylalio.mods.mm.compat.framedblocks;

import io.sylalio.mods.mm.builder.FramedCamo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Optional <b>Framed Blocks</b> camo support.
 *
 * <p><b>Every</b> direct Framed Blocks API call lives in the {@code FramedBlocksCamoApplier} helper behind
 * the {@link #loaded()} guard, so none of it runs when the mod is absent.
 */
public final class FramedCamos {

    /**
     * A boxed Boolean, so null means not checked yet. The result is cached after the first call.
     */
    @Nullable
    private static Boolean loaded;

    private FramedCamos() {
    }

    public static boolean loaded() {
        if (loaded == null) {
            loaded = ModList.get().isLoaded("framedblocks");
        }
        return loaded;
    }

    /** True when the framed block's camo face is still bare, i.e. not yet camouflaged. */
    public static boolean bare(Level level, BlockPos pos, FramedCamo camo) {
        // The && short-circuit means the helper is never called when Framed Blocks is absent. All
        // other entry points here keep the same guard.
        return loaded() && FramedBlocksCamoApplier.bare(level, pos, camo.secondary());
    }

    /**
     * Whether the framed block at {@code pos} already carries this camo's block on the matching face.
     * Always false when framedblocks is absent.
     */
    public static boolean matches(Level level, BlockPos pos, FramedCamo camo) {
        // Only blocks are compared, so a camo with different state properties still matches.
        return loaded() && FramedBlocksCamoApplier.camoBlock(level, pos, camo.secondary()) == camo.block();
    }

    /** The block currently camouflaging the face, or null when the mod, the FBE or the camo is absent. */
    @Nullable
    public static Block camoBlock(Level level, BlockPos pos, boolean secondary) {
        return loaded() ? FramedBlocksCamoApplier.camoBlock(level, pos, secondary) : null;
    }

    /**
     * Loads each camo into a Framed Block preview BE as a simple block container, stored under
     * {@code camo} (or {@code camo_two} for a secondary face) and read back by
     * {@code FramedBlockEntity.loadAdditional}.
     */
    public static void preview(BlockEntity be, List<FramedCamo> camos) {
        // This guard must stay ahead of the helper call, so that no Framed Blocks code runs when
        // the mod is absent.
        if (!loaded()) return;
        FramedBlocksCamoApplier.preview(be, camos);
    }

    /**
     * Applies the camo from {@code stack} to the matching face of the placed Framed Block.
     *
     * @return true when a factory accepted {@code stack} and the camo was applied.
     */
    public static boolean apply(Level level, BlockPos pos, Player player, ItemStack stack, FramedCamo camo) {
        // When the mod is absent, this returns false, the same result as a stack no factory
        // accepts.
        return loaded() && FramedBlocksCamoApplier.apply(level, pos, player, stack, camo.secondary());
    }
}
