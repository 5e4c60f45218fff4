/*
 * Drives effect instances of machine controllers and of the editor preview. Each path fills one of
 * two static FxContext objects with the level, origin, time, camera, distance, detail level, pose
 * and buffers. It then assigns fluid colours and calls tick and then render, and finally nulls the
 * level, buffers and pose. Machine instances are cached on the block entity, while preview
 * instances are handed back for the caller to keep.
 */
package io.sylalio.mods.mm.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.client.fx.studio.EffectStudio;
import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class FxRenderer {
    /**
     * Shared by every machine render. Each call overwrites the fields it uses and clears its
     * references afterwards.
     */
    private static final FxContext CONTEXT = new FxContext();
    /** A separate context for previews, so they never share state with machine rendering. */
    private static final FxContext PREVIEW = new FxContext();

    private FxRenderer() {
    }

    public static boolean enabled() {
        return MMConfigSetup.CLIENT.machineEffects.get();
    }

    /** The machine's instance, recreated only when structure, rotation or definition change. */
    public static FxInstance instance(MachineControllerBlockEntity be, List<EffectVisual> visuals) {
        StructureModel structure = be.getStructure();
        Rotation rotation = be.getFormedRotation();
        // The pattern also fails when no state is stored or the state is another type. Any
        // mismatch leads to a rebuild, which is stored back for later frames.
        if (be.getFxState() instanceof FxInstance existing && existing.matches(structure, rotation, visuals)) {
            return existing;
        }
        FxInstance created = FxInstance.create(structure, rotation, be.getBlockPos(), visuals);
        be.setFxState(created);
        return created;
    }

    /**
     * The instance a preview renders, at placement NONE. Kept by the caller and only recreated when
     * the params change.
     */
    public static FxInstance preview(@Nullable FxInstance current, StructureModel structure, BlockPos seed,
                                     List<EffectVisual> visuals) {
        // This is the same reuse test as instance, but nothing is stored, so reuse depends on the
        // caller passing back the returned value.
        if (current != null && current.matches(structure, Rotation.NONE, visuals)) {
            return current;
        }
        FxInstance created = FxInstance.create(structure, Rotation.NONE, seed, visuals);
        created.colors(List.of()); // the preview is a stage; nothing is flowing through it
        return created;
    }

    /** Drive and draw an instance into the editor. Assumes the caller pushed the stage placement. */
    public static void renderPreview(FxInstance instance, BlockAndTintGetter level, PoseStack pose,
                                     MultiBufferSource buffers, Vector3f camera, Vector3f left, Vector3f up,
                                     Vector3f look, boolean working, List<FluidStack> fluids, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Time comes from the client level, so without a client level nothing is drawn.
        if (mc.level == null || instance.effects.isEmpty()) {
            return;
        }

        FxContext ctx = PREVIEW;
        ctx.level = level;
        // A fresh instance rests at its local origin; the caller's pose places it at structure NONE.
        ctx.origin = BlockPos.ZERO;
        // The preview always draws full-bright, at the finest detail and a fixed distance of 8,
        // whatever the real camera distance.
        ctx.fullBright = true;
        ctx.lod = 0;
        // Seconds of game time including the partial tick: 100 ticks at partial 0.5 give 5.025.
        ctx.time = ((double) mc.level.getGameTime() + partialTick) / 20.0;
        ctx.distance = 8.0;
        ctx.pose = pose.last();
        ctx.buffers = buffers;

        ctx.leftX = left.x();
        ctx.leftY = left.y();
        ctx.leftZ = left.z();
        ctx.upX = up.x();
        ctx.upY = up.y();
        ctx.upZ = up.z();
        ctx.lookX = look.x();
        ctx.lookY = look.y();
        ctx.lookZ = look.z();
        // The camera is used as given, since origin is zero and the caller's pose already places
        // the stage.
        ctx.cameraX = camera.x();
        ctx.cameraY = camera.y();
        ctx.cameraZ = camera.z();

        instance.colors(fluids);
        instance.tick(ctx, working);
        instance.render(ctx);

        // Keeps the static context from holding the level, buffer source or pose past this call.
        ctx.level = null;
        ctx.buffers = null;
        ctx.pose = null;
    }

    public static void render(MachineControllerBlockEntity be, float partialTick, PoseStack pose,
                              MultiBufferSource buffers) {
        long start = System.nanoTime();
        try {
            renderMachine(be, partialTick, pose, buffers);
        } finally {
            // Runs in finally, so the time is counted on early returns and exceptions too.
            FxStats.nanos += System.nanoTime() - start;
        }
    }

    private static void renderMachine(MachineControllerBlockEntity be, float partialTick, PoseStack pose,
                              MultiBufferSource buffers) {
        List<EffectVisual> visuals = EffectStudio.effects(be);
        Level level = be.getLevel();
        // Any of these conditions drops the cached instance, so it is rebuilt once effects apply
        // again.
        if (visuals == null || level == null || !enabled()
                || !be.getBlockState().hasProperty(ControllerState.PROPERTY)) {
            be.setFxState(null);
            return;
        }

        FxInstance instance = instance(be, visuals);
        // An empty instance stays cached but draws nothing.
        if (instance.effects.isEmpty()) {
            return;
        }

        BlockPos pos = be.getBlockPos();
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Distance is measured to the instance's centre, not to the controller block.
        double dx = camera.x - (pos.getX() + instance.centerX);
        double dy = camera.y - (pos.getY() + instance.centerY);
        double dz = camera.z - (pos.getZ() + instance.centerZ);

        FxContext ctx = CONTEXT;
        ctx.level = level;
        ctx.origin = pos;
        ctx.time = ((double) level.getGameTime() + partialTick) / 20.0;
        ctx.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The culling happens before LOD, pose and buffers are set. The level, already set above,
        // is cleared again.
        if (ctx.distance > FxSettings.distance) {
            ctx.level = null;
            return; // beyond the effect view distance: never built, never drawn
        }
        // Returns 0, 1 or 2 from FxSettings' near/far bands, never finer than the quality's
        // minimum.
        ctx.lod = FxSettings.lod(ctx.distance);
        ctx.pose = pose.last();
        // In the client's own level, drawing goes to FxBuffers.BUFFERS. Any other level uses the
        // caller's buffer source.
        ctx.buffers = level == Minecraft.getInstance().level ? FxBuffers.BUFFERS : buffers;

        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        Vector3f look = cam.getLookVector();
        ctx.leftX = left.x();
        ctx.leftY = left.y();
        ctx.leftZ = left.z();
        ctx.upX = up.x();
        ctx.upY = up.y();
        ctx.upZ = up.z();
        ctx.lookX = look.x();
        ctx.lookY = look.y();
        ctx.lookZ = look.z();
        // Relative to the controller block, matching origin = pos.
        ctx.cameraX = camera.x - pos.getX();
        ctx.cameraY = camera.y - pos.getY();
        ctx.cameraZ = camera.z - pos.getZ();

        // The block state's WORKING flag, which EffectStudio.working may replace.
        boolean working = EffectStudio.working(be,
                be.getBlockState().getValue(ControllerState.PROPERTY) == ControllerState.WORKING);
        // While the studio is active the machine shows placeholder colours, not the live recipe's fluids.
        instance.colors(EffectStudio.active(be) ? List.of() : be.getEffectFluids());

        FxStats.machine();
        instance.tick(ctx, working);
        instance.render(ctx);

        // The port fields are reset so the next machine using CONTEXT does not start with this
        // machine's port colour or textures.
        ctx.portColor = -1;
        ctx.portStill = null;
        ctx.portFlowing = null;
        ctx.level = null;
        ctx.buffers = null;
        ctx.pose = null;
    }
}
