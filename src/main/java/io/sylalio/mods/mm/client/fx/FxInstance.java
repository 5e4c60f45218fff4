/*
 * Holds the runtime for one structure's effect visuals. create resolves each visual's definition,
 * builds one FxShared and one state per layer, and merges the anchor boxes, inflated by layer
 * reach, into bounds relative to the structure origin. tick derives dt from the context clock,
 * resets or ramps each intensity, relights and rescans on their own intervals, then advances
 * states; render applies view distance and fade and draws each state. colors pushes port fluid
 * data into each FxShared, and matches reports whether the instance still fits a structure,
 * rotation, visual list and definition generation.
 */
package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The live effects of one structure incarnation: ticked and rendered per effect, with
 * intensities ramping smoothly over time.
 */
public final class FxInstance {
    /**
     * Seconds between scans (SCAN_INTERVAL) and between light refreshes (LIGHT_INTERVAL); time
     * moving backwards past the last run also triggers each.
     */
    private static final double SCAN_INTERVAL = 1.0;
    private static final double LIGHT_INTERVAL = 0.25;

    final StructureModel structure;
    final List<EffectVisual> visuals;
    final Rotation rotation;
    final int generation;
    final List<Effect> effects;
    final double centerX, centerY, centerZ;

    /** Monotonic timebase shared by every layer of this structure. */
    private double lastTime = -1;
    /** Scan and relight run on separate intervals. */
    private double lastScan = -1e9;
    private double lastLight = -1e9;
    /**
     * Largest view distance among the effects, so relighting stops only once every effect is out
     * of range; 0 when there are no effects.
     */
    private final double maxView;
    /** Relative to the structure origin. */
    private final AABB relativeBounds;
    private AABB renderBounds;
    /**
     * The visual box the cached renderBounds was built from; it is compared by identity, so an
     * equal but new box still rebuilds.
     */
    private AABB renderBoundsVisual;

    /** What's in each port, indexed like the visuals. */
    private List<FluidStack> fluids;

    /**
     * slots holds one entry per definition layer, null where create returned null, so diagnostics
     * can index by layer position; states holds only the non-null ones, in the same order, for
     * ticking and rendering.
     */
    record Effect(int visual, FxDefinition definition, FxIntensity intensity, FxShared shared,
                  double viewDistance, List<FxLayer.State> states, FxLayer.State[] slots) {
    }

    private FxInstance(StructureModel structure, List<EffectVisual> visuals, Rotation rotation, int generation,
                       List<Effect> effects, AABB bounds) {
        this.structure = structure;
        this.visuals = visuals;
        this.rotation = rotation;
        this.generation = generation;
        this.effects = effects;
        double view = 0;
        for (Effect effect : effects) {
            view = Math.max(view, effect.viewDistance());
        }
        this.maxView = view;
        // With no anchored effect the bounds are the unit block at the origin, and the centre is
        // its middle.
        this.relativeBounds = bounds == null ? new AABB(0, 0, 0, 1, 1, 1)
            : bounds.minmax(new AABB(0, 0, 0, 1, 1, 1)); // never thinner than a block
        Vec3 center = bounds == null ? new Vec3(0.5, 0.5, 0.5) : bounds.getCenter();
        this.centerX = center.x;
        this.centerY = center.y;
        this.centerZ = center.z;
    }

    static FxInstance create(StructureModel structure, Rotation rotation, BlockPos pos, List<EffectVisual> visuals) {
        ArrayList<Effect> effects = new ArrayList<>();
        AABB bounds = null;
        // The block position is mixed into the seed, so identical structures in different places
        // get different randomness; each visual then offsets it by its index and by the
        // definition's own seed.
        long seed = pos.asLong() * -7046029254386353131L;
        for (int i = 0; i < visuals.size(); i++) {
            EffectVisual visual = visuals.get(i);
            FxDefinition definition = FxManager.get(visual.getFx());
            // A visual whose effect file is absent or failed to load is skipped, so visual indices
            // can have gaps; Effect keeps the index i for later lookups.
            if (definition == null) {
                FxLog.warnOnce("Structure {}: no effect file for {}", structure.id(), visual.getFx());
                continue;
            }
            EffectVisual.Resolved anchors = visual.resolve(structure.layout(), rotation);
            FxShared shared = new FxShared(anchors,
                seed + i * 31L + definition.seed() * 2685821657736338717L, rotation);
            ArrayList<FxLayer.State> states = new ArrayList<>();
            FxLayer.State[] slots = new FxLayer.State[definition.layers().size()];
            for (int l = 0; l < slots.length; l++) {
                FxLayer.State state = definition.layers().get(l).create(shared);
                slots[l] = state;
                if (state != null) {
                    states.add(state);
                }
            }
            // Visuals without resolved bounds add no box; if none has one, bounds stays null and
            // the constructor falls back to the unit block.
            if (anchors.bounds() != null) {
                // Longest reach among the states this effect actually has (not inflated when empty).
                double reach = 0;
                for (FxLayer.State state : states) {
                    reach = Math.max(reach, state.reach());
                }
                // Example: an anchor box spanning 0..1 on each axis with a largest layer reach of
                // 3 becomes -3..4.
                AABB box = anchors.bounds().inflate(reach);
                bounds = bounds == null ? box : bounds.minmax(box);
            }
            effects.add(new Effect(i, definition, new FxIntensity(definition.rise(), definition.fall(),
                definition.hold()), shared, definition.viewDistance(), List.copyOf(states), slots));
        }
        return new FxInstance(structure, visuals, rotation, FxManager.generation(), List.copyOf(effects), bounds);
    }

    /** World-space render bounds, merged with the visual's box and cached per visual box. */
    public AABB renderBounds(BlockPos pos, AABB visual) {
        if (renderBounds == null || renderBoundsVisual != visual) {
            AABB box = relativeBounds.move(pos);
            renderBounds = visual == null ? box : box.minmax(visual);
            renderBoundsVisual = visual;
        }
        return renderBounds;
    }

    /** Null = working, otherwise the anchor problem code for that visual+layer (diagnostics). */
    @Nullable
    public String problem(int visual, int layer) {
        for (Effect effect : effects) {
            if (effect.visual() != visual) {
                continue;
            }
            // An out-of-range layer index reports null rather than throwing; a visual with no
            // Effect, such as one whose file was missing, also falls through to null.
            if (layer < 0 || layer >= effect.slots().length) {
                return null;
            }
            FxLayer.State state = effect.slots()[layer];
            return state == null ? "no_anchor" : state.problem(effect.intensity().now());
        }
        return null;
    }

    /**
     * All identity checks plus the manager's generation, so any reload or preview after creation
     * makes the instance stale.
     */
    public boolean matches(StructureModel structure, Rotation rotation, List<EffectVisual> visuals) {
        return this.structure == structure && this.visuals == visuals && this.rotation == rotation
            && this.generation == FxManager.generation();
    }

    /** Contents changed: re-derive each effect's port color, tint and fluid sprites. */
    void colors(List<FluidStack> next) {
        // Identity check: the same list object means nothing to redo, while a new list with equal
        // contents still re-derives everything.
        if (next == fluids) {
            return;
        }
        fluids = next;
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            FxShared shared = effect.shared();
            // Visuals past the end of the list count as empty ports; an empty port gets portColor
            // -1 and no sprites.
            FluidStack fluid = effect.visual() < next.size() ? next.get(effect.visual()) : FluidStack.EMPTY;
            shared.portColor = fluid.isEmpty() ? -1 : FxPortColor.of(fluid);
            shared.portTint = FxPortColor.tint(fluid);
            shared.portStill = fluid.isEmpty() ? null : FxFluidSprite.still(fluid);
            shared.portFlowing = fluid.isEmpty() ? null : FxFluidSprite.flowing(fluid);
        }
    }

    void tick(FxContext ctx, boolean working) {
        double time = ctx.time;
        // A jump of more than two seconds either way resets instead of integrating the gap.
        boolean reset = lastTime < 0 || time - lastTime > 2 || time < lastTime - 2;
        // dt is 0 on reset and never negative; a backward step of up to two seconds also gives 0
        // and leaves lastTime unchanged. Example: lastTime 10.0 and time 10.05 give dt 0.05, while
        // time 12.5 resets.
        ctx.dt = reset ? 0 : Math.max(0, time - lastTime);
        if (reset) {
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).intensity().reset(working, time);
                effects.get(i).shared().reset(working, time);
                List<FxLayer.State> states = effects.get(i).states();
                for (int s = 0; s < states.size(); s++) {
                    states.get(s).reset();
                }
            }
        } else if (ctx.dt > 0) {
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).intensity().update(working, time, ctx.dt);
            }
        }
        // Zero-dt frames keep lastTime; a reset re-anchors it.
        if (reset) {
            lastTime = time;
        } else if (ctx.dt > 0) {
            lastTime = time;
        }
        ctx.time = Math.max(time, lastTime);
        // Relight only within view distance.
        boolean relight = (time - lastLight > LIGHT_INTERVAL || time < lastLight) && ctx.distance <= maxView;
        if (relight) {
            lastLight = time;
            for (int i = 0; i < effects.size(); i++) {
                effects.get(i).shared().refreshLight(ctx);
            }
        }
        // Unlike relighting, scanning ignores distance, and one scan decision covers every effect
        // in this tick.
        boolean scan = time - lastScan > SCAN_INTERVAL || time < lastScan;
        if (scan) {
            lastScan = time;
        }
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            ctx.intensity = effect.intensity();
            List<FxLayer.State> states = effect.states();
            if (scan) {
                // Shared area scan first, then each state.
                effect.shared().scan(ctx);
                for (int s = 0; s < states.size(); s++) {
                    states.get(s).scan(ctx);
                }
            }
            // States only advance when time moved forward.
            if (ctx.dt <= 0) {
                continue;
            }
            for (int s = 0; s < states.size(); s++) {
                states.get(s).update(ctx);
            }
        }
    }

    void render(FxContext ctx) {
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            // Full brightness ignores the distance setting.
            double view = ctx.fullBright ? effect.viewDistance()
                : Math.min(effect.viewDistance(), FxSettings.distance);
            if (ctx.distance > view) {
                continue;
            }
            // Fade across the last 17% of the view distance instead of popping at the cutoff.
            double fadeStart = view * 0.83;
            // Example: view 96 at distance 90 gives fadeStart 79.68 and fade (96-90)/16.32 ≈ 0.37;
            // at 79.68 or closer the fade is clamped to 1.
            ctx.fade = (float) Math.min(1, (view - ctx.distance) / Math.max(0.001, view - fadeStart));
            // One ctx is reused across effects, so each effect's values are copied in before its
            // states draw.
            ctx.intensity = effect.intensity();
            ctx.portColor = effect.shared().portColor;
            ctx.portTint = effect.shared().portTint;
            ctx.portStill = effect.shared().portStill;
            ctx.portFlowing = effect.shared().portFlowing;
            List<FxLayer.State> states = effect.states();
            for (int s = 0; s < states.size(); s++) {
                // Vertices are counted as the change in the global counter around each render call
                // and credited to that state.
                int before = FxStats.vertices;
                states.get(s).render(ctx);
                FxStats.layer(states.get(s), FxStats.vertices - before);
            }
        }
    }
}
