package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * What one draw of an effect's layers sees: the level, the camera, the detail level and the
 * buffers. Every position given to the queries is relative to {@link #origin}.
 */
public final class FxContext {
    @Nullable public BlockAndTintGetter level;
    public BlockPos origin = BlockPos.ZERO;
    /** Previews draw at full light and full detail. */
    public boolean fullBright;
    /** 0 near, 1 middle, 2 far. */
    public int lod;
    /** Seconds of game time, and the seconds since the last tick. */
    public double time;
    public double dt;
    public double distance;
    public float fade = 1.0F;
    public PoseStack.Pose pose;
    public MultiBufferSource buffers;
    /** Camera basis, for facing quads to the camera. */
    public double leftX, leftY, leftZ;
    public double upX, upY, upZ;
    public double lookX, lookY, lookZ;
    /** Camera position relative to the origin. */
    public double cameraX, cameraY, cameraZ;
    public FxIntensity intensity;
    /** The port fluid's colour, -1 when there is none. */
    public int portColor = -1;
    public int portTint = 0xFFFFFF;
    @Nullable public FxFluidSprite portStill;
    @Nullable public FxFluidSprite portFlowing;

    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private BlockState state(int x, int y, int z) {
        cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
        return level.getBlockState(cursor);
    }

    /** Packed light at the block holding the point. */
    public int light(double x, double y, double z) {
        if (fullBright) return LightTexture.FULL_BRIGHT;
        cursor.set(origin.getX() + (int) Math.floor(x), origin.getY() + (int) Math.floor(y), origin.getZ() + (int) Math.floor(z));
        return LevelRenderer.getLightColor(level, cursor);
    }

    /** The block collides. */
    public boolean solid(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return !state.isAir() && !state.getCollisionShape(level, cursor).isEmpty();
    }

    /** The block hides what is behind it. */
    public boolean opaque(int x, int y, int z) {
        return state(x, y, z).canOcclude();
    }

    /** Something falling can pass through the block. */
    public boolean passable(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state.isAir() || state.getCollisionShape(level, cursor).isEmpty();
    }

    /** Something falling at fx, fz inside the block can pass through it. */
    public boolean passable(int x, int y, int z, double fx, double fz) {
        BlockState state = state(x, y, z);
        if (state.isAir()) return true;
        // Infinity means no part of the shape stands over that spot.
        return Double.isInfinite(state.getCollisionShape(level, cursor).max(Direction.Axis.Y, fz, fx));
    }

    /** The block's shape in block-local coordinates. */
    public VoxelShape shape(long packedRelPos) {
        BlockState state = state(BlockPos.getX(packedRelPos), BlockPos.getY(packedRelPos), BlockPos.getZ(packedRelPos));
        return state.getShape(level, cursor);
    }
}
