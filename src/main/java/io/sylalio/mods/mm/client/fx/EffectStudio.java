package io.sylalio.mods.mm.client.fx;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the machine renderers ask the effect studio ({@code client/fx/studio/EffectStudio}), while that
 * class waits out of the build for its screens: no studio session can be open, so a machine shows its
 * own effects in its real working state. FxRenderer and ControllerVisualsRenderer import the real class
 * again, and this one goes, once the studio comes in.
 */
public final class EffectStudio {
    private EffectStudio() {
    }

    @Nullable
    public static List<EffectVisual> effects(MachineControllerBlockEntity be) {
        return be.effects();
    }

    public static boolean active(MachineControllerBlockEntity be) {
        return false;
    }

    public static boolean working(MachineControllerBlockEntity be, boolean actual) {
        return actual;
    }
}
