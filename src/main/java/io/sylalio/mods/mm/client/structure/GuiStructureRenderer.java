package io.sylalio.mods.mm.client.structure;

import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.client.gui.util.GuiPos;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4f;

/**
 * A structure drawn in 3D inside a rectangle of a screen, seen through a perspective camera that
 * orbits a point of the structure: turned by dragging (or {@link #rotate}), moved nearer by
 * {@link #zoom}, and flown about by {@link #fly}. Positions are in the preview's frame: for a data
 * pack structure and a formed machine the controller is at 0, 0, 0 and the structure stands unturned.
 * The studio asks it where a point shows on screen ({@link #project}), which ray a pixel casts
 * ({@link #ray}) and which block it hits ({@link #pick}), and draws over it through an overlay.
 */
public class GuiStructureRenderer {
	/** Draws over the structure: the pose maps preview positions to the screen, modelView is the camera's view alone. */
	@FunctionalInterface
	public interface Overlay {
		void render(PoseStack pose, MultiBufferSource buffers, Matrix4f modelView);
	}

	private static final float FOV = (float) Math.toRadians(70);
	private static final float NEAR = 0.05F;
	private static final float FAR = 256F;
	/** GUI depth the nearest and farthest drawn points get; all behind what the screen draws after, at 0 and up. */
	private static final float GUI_NEAR = -100F;
	private static final float GUI_FAR = -9000F;
	/** Degrees turned per pixel dragged. */
	private static final double TURN = 0.8;

	/** The block under the cursor in the preview that last had it, outlined there; one for all previews. */
	@Nullable
	private static BlockPos hovered;
	@Nullable
	private static GuiStructureRenderer hoveredBy;

	/** What the preview shows: the structure's cells, read from {@link #world}. */
	private final List<BlockPos> cells;
	private final BlockAndTintGetter world;
	private final Vector3i min = new Vector3i();
	private final Vector3i max = new Vector3i();
	private GuiPos viewport = GuiPos.of(0, 0, 1, 1);
	@Nullable
	private Overlay overlay;
	private boolean studio;
	private boolean sliced;
	private int sliceY;

	private boolean initialised;
	/** The orbited point and the camera's turn about it, in degrees, and distance from it. */
	private final Vector3f target = new Vector3f();
	private double yaw;
	private double pitch;
	private double distance;
	private boolean dragging;
	private int lastX;
	private int lastY;

	/** A data pack structure as its layout draws it, its controller at 0, 0, 0. */
	public GuiStructureRenderer(StructureModel model) {
		this(BuildableStructure.of(model).blocks(), model.layout().getCharGrid().getControllerPos());
	}

	/** The blocks, moved by -shift, in a level of their own. */
	private GuiStructureRenderer(List<BuildableStructure.Placement> blocks, BlockPos shift) {
		GuiStructureLevel level = new GuiStructureLevel();
		cells = new ArrayList<>();
		for (BuildableStructure.Placement placement : blocks) {
			BlockPos pos = placement.pos().subtract(shift);
			level.put(pos, placement.state(), placement.modifiers());
			cells.add(pos);
		}
		world = level;
	}

	private GuiStructureRenderer(List<BlockPos> cells, BlockAndTintGetter world) {
		this.cells = cells;
		this.world = world;
	}

	/** The blocks given, at their own positions. */
	public static GuiStructureRenderer ofBlocks(List<BuildableStructure.Placement> blocks) {
		return new GuiStructureRenderer(blocks, BlockPos.ZERO);
	}

	/**
	 * A formed machine as it stands in the level, turned back to its layout's frame: the preview's
	 * world at a position is the level at the controller plus that position turned by the machine's
	 * rotation, so the ground and sky about it read as they are.
	 */
	public static GuiStructureRenderer ofFormed(StructureModel model, Level level, BlockPos controller, @Nullable Rotation rotation) {
		Rotation turn = rotation == null ? Rotation.NONE : rotation;
		// The inverse turn puts the level's states back the way the layout names them.
		Rotation back = Rotation.values()[(4 - turn.ordinal()) % 4];
		BlockAndTintGetter world = new BlockAndTintGetter() {
			@Override
			public BlockState getBlockState(BlockPos pos) {
				return level.getBlockState(inLevel(pos)).rotate(back);
			}

			@Override
			public int getBrightness(LightLayer layer, BlockPos pos) {
				return level.getBrightness(layer, inLevel(pos));
			}

			private BlockPos inLevel(BlockPos pos) {
				BlockPos turned = pos.rotate(turn);
				return controller.offset(turned.getX(), turned.getY(), turned.getZ());
			}
		};
		List<BlockPos> cells = new ArrayList<>();
		cells.add(BlockPos.ZERO);
		for (PositionedLayoutPiece piece : model.layout().getPositionedPieces()) {
			cells.add(piece.pos());
		}
		return new GuiStructureRenderer(cells, world);
	}

	public void setViewport(GuiPos viewport) {
		this.viewport = viewport;
	}

	public void setOverlay(@Nullable Overlay overlay) {
		this.overlay = overlay;
	}

	/** In the studio the right button turns the view (the left one is the studio's) and no block is outlined. */
	public void setStudio(boolean studio) {
		this.studio = studio;
	}

	/** Works the bounds out and sets the camera up, the first time only. */
	public void init() {
		if (initialised) {
			return;
		}
		initialised = true;
		if (cells.isEmpty()) {
			min.set(0);
			max.set(0);
		} else {
			BlockPos first = cells.get(0);
			min.set(first.getX(), first.getY(), first.getZ());
			max.set(min);
			for (BlockPos pos : cells) {
				min.min(new Vector3i(pos.getX(), pos.getY(), pos.getZ()));
				max.max(new Vector3i(pos.getX(), pos.getY(), pos.getZ()));
			}
		}
		resetTransforms();
	}

	/** The camera back on the whole structure, seen from the south-east and above. */
	public void resetTransforms() {
		target.set((min.x + max.x + 1) / 2F, (min.y + max.y + 1) / 2F, (min.z + max.z + 1) / 2F);
		yaw = 45;
		pitch = 30;
		Vector3f extent = new Vector3f(max.x - min.x + 1, max.y - min.y + 1, max.z - min.z + 1);
		// Far enough that a sphere round the bounds fits the view's height, with a little margin.
		distance = extent.length() / 2 / Math.sin(FOV / 2) * 1.1;
	}

	/** Turns the view about the vertical, in degrees. */
	public void rotate(double degrees) {
		yaw = (yaw + degrees) % 360;
	}

	/** Moves the camera nearer (positive) or farther, a tenth of the distance per step. */
	public void zoom(double delta) {
		distance = Math.max(1, Math.min(FAR / 2, distance * Math.pow(0.9, delta)));
	}

	/** Shows only the layer at y (in the preview's frame) while enabled. */
	public void setYSlice(boolean enabled, int y) {
		sliced = enabled;
		sliceY = y;
	}

	/** The lowest corner of the structure's cells. */
	public Vector3i getMinBound() {
		return new Vector3i(min);
	}

	/** The highest cell less the lowest on each axis (a one-block structure is 0, 0, 0). */
	public Vector3i getStructureSize() {
		return new Vector3i(max).sub(min);
	}

	/**
	 * Moves the camera in blocks: forward along the way it looks (level when {@code free} is off),
	 * sideways to its right, and straight up.
	 */
	public void fly(float forward, float strafe, float lift, boolean free) {
		Vector3f look = look();
		if (!free) {
			look.y = 0;
			look.normalize();
		}
		Vector3f right = new Vector3f(look).cross(0, 1, 0).normalize();
		target.add(look.mul(forward)).add(right.mul(strafe)).add(0, lift, 0);
	}

	/** The world the preview shows, in its frame. */
	public BlockAndTintGetter previewWorld() {
		return world;
	}

	/** Forgets the outlined block, so no preview shows one until the cursor is over it again. */
	public static void clearHovered() {
		hovered = null;
		hoveredBy = null;
	}

	public void render(GuiGraphics gfx, int mouseX, int mouseY, boolean hoverable) {
		init();
		turn(mouseX, mouseY, hoverable);
		if (hoverable && !studio) {
			BlockHitResult hit = pick(mouseX, mouseY);
			hovered = hit == null ? null : hit.getBlockPos();
			hoveredBy = this;
		} else if (hoveredBy == this) {
			clearHovered();
		}

		Matrix4f view = view();
		PoseStack pose = gfx.pose();
		pose.pushPose();
		pose.last().pose().mul(screen()).mul(view);
		gfx.enableScissor(viewport.x(), viewport.y(), viewport.x() + viewport.w(), viewport.y() + viewport.h());
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
		RandomSource random = RandomSource.create();
		for (BlockPos pos : cells) {
			BlockState state = world.getBlockState(pos);
			if (!shown(pos) || state.getRenderShape() != RenderShape.MODEL) {
				continue;
			}
			BakedModel model = dispatcher.getBlockModel(state);
			long seed = state.getSeed(pos);
			pose.pushPose();
			pose.translate(pos.getX(), pos.getY(), pos.getZ());
			try {
				ModelData data = model.getModelData(world, pos, state, ModelData.EMPTY);
				random.setSeed(seed);
				for (RenderType layer : model.getRenderTypes(state, random, data)) {
					// A slice shows the faces its neighbours would hide.
					dispatcher.getModelRenderer().tesselateBlock(world, model, state, pos, pose, buffers.getBuffer(layer),
							!sliced, random, seed, OverlayTexture.NO_OVERLAY, data, layer);
				}
			} catch (RuntimeException ignored) {
				// One broken model must not blank the preview.
			}
			pose.popPose();
		}
		if (hoveredBy == this && hovered != null) {
			LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), new AABB(hovered.getX(), hovered.getY(), hovered.getZ(),
					hovered.getX() + 1, hovered.getY() + 1, hovered.getZ() + 1), 1, 1, 1, 0.6F);
		}
		if (overlay != null) {
			overlay.render(pose, buffers, view);
		}
		buffers.endBatch();
		gfx.disableScissor();
		pose.popPose();
	}

	/**
	 * Where a preview position shows: {screen x, screen y, distance in front of the camera}; null
	 * when it lies behind the camera.
	 */
	@Nullable
	public double[] project(double x, double y, double z) {
		init();
		Vector4f eye = view().transform(new Vector4f((float) x, (float) y, (float) z, 1));
		if (-eye.z < NEAR) {
			return null;
		}
		Vector4f screen = screen().transform(new Vector4f(eye));
		return new double[] {screen.x / screen.w, screen.y / screen.w, -eye.z};
	}

	/** The ray through a screen point: {origin x, y, z, unit direction x, y, z}, in the preview's frame. */
	@Nullable
	public double[] ray(double mouseX, double mouseY) {
		init();
		float focal = focal();
		Vector3f eyeDir = new Vector3f((float) ((mouseX - centreX()) / focal), (float) (-(mouseY - centreY()) / focal), -1);
		Matrix4f inverse = view().invert();
		Vector3f origin = inverse.transformPosition(new Vector3f());
		Vector3f dir = inverse.transformDirection(eyeDir).normalize();
		return new double[] {origin.x, origin.y, origin.z, dir.x, dir.y, dir.z};
	}

	/** The nearest shown block the ray through a screen point hits, with the face and point hit; null inside no block or off the view. */
	@Nullable
	public BlockHitResult pick(double mouseX, double mouseY) {
		if (!viewport.contains((int) mouseX, (int) mouseY)) {
			return null;
		}
		double[] ray = ray(mouseX, mouseY);
		Vec3 from = new Vec3(ray[0], ray[1], ray[2]);
		Vec3 to = new Vec3(ray[0] + ray[3] * FAR, ray[1] + ray[4] * FAR, ray[2] + ray[5] * FAR);
		BlockHitResult best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (BlockPos pos : cells) {
			BlockState state = world.getBlockState(pos);
			if (!shown(pos) || state.isAir()) {
				continue;
			}
			BlockHitResult hit = state.getShape(world, pos).clip(from, to, pos);
			if (hit != null && hit.getLocation().distanceTo(from) < bestDistance) {
				bestDistance = hit.getLocation().distanceTo(from);
				best = hit;
			}
		}
		return best;
	}

	private boolean shown(BlockPos pos) {
		return !sliced || pos.getY() == sliceY;
	}

	/** Drags with the view's button held turn it: sideways about the vertical, up and down about the target. */
	private void turn(int mouseX, int mouseY, boolean hoverable) {
		MouseHandler mouse = Minecraft.getInstance().mouseHandler;
		boolean down = studio ? mouse.isRightPressed() : mouse.isLeftPressed();
		if (down && dragging) {
			rotate((mouseX - lastX) * TURN);
			pitch = Math.max(-89, Math.min(89, pitch + (mouseY - lastY) * TURN));
		}
		// A drag starts over the view and goes on wherever the cursor moves until the button is let go.
		dragging = down && (dragging || hoverable);
		lastX = mouseX;
		lastY = mouseY;
	}

	/** The way the camera looks, a unit vector. */
	private Vector3f look() {
		double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
		return new Vector3f((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (-Math.cos(y) * Math.cos(p)));
	}

	/** The camera's view: preview positions into its own space, looking down -z. */
	private Matrix4f view() {
		Vector3f eye = new Vector3f(target).sub(look().mul((float) distance));
		return new Matrix4f().lookAt(eye.x, eye.y, eye.z, target.x, target.y, target.z, 0, 1, 0);
	}

	/**
	 * The camera's space onto the screen in GUI pixels, as a projective matrix whose w is the
	 * distance in front: x and y land in the viewport, and z falls from GUI_NEAR to GUI_FAR with
	 * the distance, so the GUI's own projection draws it unchanged.
	 */
	private Matrix4f screen() {
		float focal = focal();
		float b = (GUI_NEAR - GUI_FAR) / (1 / NEAR - 1 / FAR);
		float a = b / NEAR - GUI_NEAR;
		// Column by column: x' = f x - cx z, y' = -f y - cy z, z' = a z + b, w = -z.
		return new Matrix4f(focal, 0, 0, 0, 0, -focal, 0, 0, -centreX(), -centreY(), a, -1, 0, 0, b, 0);
	}

	private float focal() {
		return (float) (viewport.h() / 2.0 / Math.tan(FOV / 2));
	}

	private float centreX() {
		return viewport.x() + viewport.w() / 2F;
	}

	private float centreY() {
		return viewport.y() + viewport.h() / 2F;
	}
}
