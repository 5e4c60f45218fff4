package io.sylalio.mods.mm.client.tool;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.sylalio.mods.mm.builder.AssemblyPlanner;
import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.variant.VariantRules;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.tool.MultiblockToolItem;
import io.sylalio.mods.mm.tool.ToolData;

import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * While the player holds a multiblock tool with a structure picked and no screen open, shows where the
 * tool would build it: the blocks still to place as pulsing ghosts, and corner brackets around them.
 */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT)
public final class HologramRenderer {
    private static final int BRACKET_COLOR = 0xFF55CCFF;
    private static final HologramMesh MESH = new HologramMesh();
    /** What the mesh holds; it is baked again only when the plan changes. */
    private static List<AssemblyPlanner.Planned> shown = List.of();
    /**
     * The held tool's structure and what it was resolved from (a copy of the tool, and the client's
     * structure, buildable structure and variant rule for its target, which a sync replaces).
     */
    @Nullable
    private static BuildableStructure resolved;
    private static ItemStack resolvedTool = ItemStack.EMPTY;
    private static Object[] resolvedFrom = new Object[3];

    private HologramRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        List<AssemblyPlanner.Planned> planned = plan(Minecraft.getInstance());
        if (!planned.equals(shown)) {
            shown = planned;
            MESH.rebuild(planned);
        }
        if (planned.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MESH.draw(poseStack, event.getProjectionMatrix(), camera, HologramShapes.pulseAlpha(Util.getMillis()));

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        AABB box = bounds(planned);
        for (float[] s : HologramShapes.cornerSegments(new AABB(box.minX - camera.x, box.minY - camera.y, box.minZ - camera.z,
                box.maxX - camera.x, box.maxY - camera.y, box.maxZ - camera.z))) {
            float dx = s[3] - s[0], dy = s[4] - s[1], dz = s[5] - s[2];
            lines.addVertex(pose, s[0], s[1], s[2]).setColor(BRACKET_COLOR).setNormal(pose, dx, dy, dz);
            lines.addVertex(pose, s[3], s[4], s[5]).setColor(BRACKET_COLOR).setNormal(pose, dx, dy, dz);
        }
        buffers.endBatch(RenderType.lines());
    }

    /** The blocks the held tool would still place, or none. */
    private static List<AssemblyPlanner.Planned> plan(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.screen != null) {
            return List.of();
        }
        ItemStack tool = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(tool.getItem() instanceof MultiblockToolItem)) {
            tool = player.getItemInHand(InteractionHand.OFF_HAND);
        }
        ResourceLocation target = tool.getItem() instanceof MultiblockToolItem ? ToolData.target(tool) : null;
        BuildableStructure structure = target == null ? null : structure(tool, target);
        if (structure == null) {
            return List.of();
        }
        return AssemblyPlanner.plan(mc.level, AssemblyPlanner.place(structure, player, AssemblyPlanner.rotation(player, tool)), Map.of()).placements();
    }

    /** The tool's structure, resolved again only when the tool's data or what it is resolved from changes. */
    @Nullable
    private static BuildableStructure structure(ItemStack tool, ResourceLocation target) {
        Object[] from = {StructureManager.get(target, true), BuildableStructureRegistry.CLIENT.get(target), VariantRules.CLIENT.ruleFor(target)};
        boolean same = ItemStack.isSameItemSameComponents(tool, resolvedTool);
        for (int i = 0; same && i < from.length; i++) {
            same = from[i] == resolvedFrom[i];
        }
        if (!same) {
            resolved = AssemblyPlanner.structure(tool, target, true);
            resolvedTool = tool.copy();
            resolvedFrom = from;
        }
        return resolved;
    }

    private static AABB bounds(List<AssemblyPlanner.Planned> planned) {
        AABB box = null;
        for (AssemblyPlanner.Planned p : planned) {
            AABB cell = new AABB(p.pos().getX(), p.pos().getY(), p.pos().getZ(), p.pos().getX() + 1, p.pos().getY() + 1, p.pos().getZ() + 1);
            box = box == null ? cell : box.minmax(cell);
        }
        return box;
    }
}
