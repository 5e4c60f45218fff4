package io.sylalio.mods.mm.client.fx;

import org.jetbrains.annotations.Nullable;

/**
 * One layer - a factory: stateless definition in, per-visual {@link State} out.
 */
public interface FxLayer {
    /**
     * Build this layer's state, or {@code null} when its anchor cannot exist - a null state
     * simply never renders.
     */
    @Nullable
    State create(FxShared shared);

    /**
     * Per-visual state. The instance scans and then updates during tick, renders separately, and
     * calls reset after a time jump.
     */
    interface State {
        default void scan(FxContext ctx) {
        }

        default void reset() {
        }

        /** How far from the anchor this layer draws, for the instance's bounds. */
        default double reach() {
            // Zero means this layer does not enlarge the render bounds.
            return 0;
        }

        /** Why this layer currently draws nothing while working (diagnostics). */
        @Nullable
        default String problem(double intensity) {
            return null;
        }

        /** Advance this layer's state; called only when {@code ctx.dt} is positive. */
        default void update(FxContext ctx) {
        }

        void render(FxContext ctx);
    }
}
