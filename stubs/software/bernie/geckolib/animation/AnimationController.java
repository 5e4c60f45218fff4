// Stand-in for GeckoLib's AnimationController: a handler that picks, each time it is asked, the
// animation that plays (or none).
package software.bernie.geckolib.animation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> handler;
    @Nullable
    private RawAnimation currentAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    /** What played at the last draw; null when stopped. */
    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    void process(double tick) {
        AnimationState<T> state = new AnimationState<>(animatable, this);
        currentAnimation = handler.handle(state) == PlayState.STOP ? null : state.animation;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
