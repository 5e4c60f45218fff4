/*
 * Presents a controller's model config to GeckoLib as an animatable with at most one animation
 * controller. The constructor turns the idle and working names into looping RawAnimations.
 * GeckoLibCompat calls setState and setAnimated before each draw, and the controller's predicate
 * reads those two fields each time it is evaluated to pick idle, working or stop. Animation
 * progress lives in this instance's own cache, so it lasts only as long as the block entity keeps
 * this instance.
 */
package io.sylalio.mods.mm.compat.geckolib;

import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Two looping animations, one controller: the state switches which one feeds it,
 * the short transition does the blending.
 */
public class MachineGeoAnimatable implements GeoAnimatable {

    /** Blend between the two loops — built in, not configurable. */
    private static final int TRANSITION_TICKS = 5;

    private final GeoModelConfig config;
    private final @Nullable RawAnimation idle;
    private final @Nullable RawAnimation working;
    /**
     * Created per instance, so each machine tracks its own controller state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Starts as IDLE with loops on until GeckoLibCompat first sets both fields.
     */
    private ControllerState state = ControllerState.IDLE;
    private boolean animated = true;

    public MachineGeoAnimatable(GeoModelConfig config, @Nullable String idle, @Nullable String working) {
        this.config = config;
        this.idle = idle == null ? null : RawAnimation.begin().thenLoop(idle);
        this.working = working == null ? null : RawAnimation.begin().thenLoop(working);
    }

    public GeoModelConfig config() {
        return config;
    }

    public void setState(ControllerState state) {
        this.state = state;
    }

    /** Turns the loops off; the model itself is still drawn. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // With neither loop there is nothing to play, so no controller is registered at all.
        if (idle == null && working == null) {
            return;
        }
        // The 5-tick transition blends the pose whenever the predicate switches between the idle
        // and working loops.
        controllers.add(new AnimationController<>(this, "machine", TRANSITION_TICKS, animState -> {
            // The state picks the looping animation; none stops the controller.
            var animation = !animated ? null : state == ControllerState.WORKING ? working : idle;
            // Example: animated true, state WORKING, working null gives STOP, so a machine with
            // only an idle loop stands still while it works.
            return animation == null ? PlayState.STOP : animState.setAndContinue(animation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        // One shared render clock keeps the loops in step from machine to machine.
        return RenderUtil.getCurrentTick();
    }
}
