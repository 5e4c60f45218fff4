/*
 * Draws a machine controller's configured GeckoLib model each frame with one shared
 * GeoObjectRenderer. render first checks a set of configs that already failed. It then gets or
 * builds a MachineGeoAnimatable kept on the block entity, passes it the controller state and
 * display flag, and draws it on a copy of the caller's pose. A missing model or a render exception
 * marks the config broken through fail, so later frames return at once and the warning is logged
 * once. Missing animation files or names only log, and the model is drawn standing still.
 */
package io.sylalio.mods.mm.compat.geckolib;

import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.geo.GeoBridge;
import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.machine.register.ModelDisplay;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Draws a machine controller's configured model through GeckoLib.
 */
public class GeckoLibCompat implements GeoBridge {

    /**
     * One renderer serves every controller; each call supplies the machine's own data through the
     * animatable, and MachineGeoModel reads its paths from that animatable's config.
     */
    private final GeoObjectRenderer<MachineGeoAnimatable> renderer = new GeoObjectRenderer<>(new MachineGeoModel());

    // Per-config failures warn once and cost nothing afterwards.
    private final Set<GeoModelConfig> broken = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void render(MachineControllerBlockEntity be, GeoModelConfig config, ControllerState state,
                       PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
        if (broken.contains(config)) {
            return;
        }

        MachineGeoAnimatable animatable = animatableFor(be, config);
        // Null means the model was not found, and fail has already recorded the config as broken.
        if (animatable == null) {
            return;
        }

        animatable.setState(state);
        // Any display mode other than ON still draws the model but stops the loops.
        animatable.setAnimated(be.getModelDisplay() == ModelDisplay.ON);

        // Copy the caller's current frame into a fresh stack, so nothing the
        // renderer does to it can leak out.
        PoseStack local = new PoseStack();
        // Only the top frame's pose and normal matrices are copied into the new stack; the
        // caller's stack itself is never handed to the renderer.
        local.last().pose().set(pose.last().pose());
        local.last().normal().set(pose.last().normal());

        try {
            renderer.render(local, animatable, buffers, null, null, light, partialTick);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; once fail records the config, this instance never
            // draws it again.
            fail(config, "GeckoLib failed to draw it: " + e);
        }
    }

    /** Built on first use from GeckoLib's baked caches, and reused while the
        block entity keeps the same config. */
    @Nullable
    private MachineGeoAnimatable animatableFor(MachineControllerBlockEntity be, GeoModelConfig config) {
        // Reuse is by identity: replacing the block entity's config object builds a new
        // animatable, which starts with a fresh animation cache.
        if (be.getGeoAnimatable() instanceof MachineGeoAnimatable current && current.config() == config) {
            return current;
        }

        // Without a baked model there is nothing to draw, so the config is marked broken for good.
        if (!GeckoLibCache.getBakedModels().containsKey(config.model())) {
            fail(config, "model " + config.model() + " not found (assets/<ns>/geo/...)");
            return null;
        }

        @Nullable
        String idle = null;
        @Nullable
        String working = null;
        // With no animation file configured, idle and working stay null, and MachineGeoAnimatable
        // then registers no controller.
        if (config.animations() != null) {
            BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(config.animations());
            if (animations == null) {
                // Only warns, without marking the config broken, so this repeats each time an
                // animatable is built for the config.
                Ref.LOG.warn("geoModel {}: animations {} not found, the model stands still", config.model(), config.animations());
            } else {
                idle = known(config, animations, config.idle());
                working = known(config, animations, config.working());
            }
        }

        MachineGeoAnimatable animatable = new MachineGeoAnimatable(config, idle, working);
        // Stored on the block entity so that the identity check on the next frame finds and reuses
        // it.
        be.setGeoAnimatable(animatable);
        return animatable;
    }

    /** Keeps a configured animation name only if the animation file actually has it. */
    @Nullable
    private static String known(GeoModelConfig config, BakedAnimations animations, @Nullable String name) {
        // A null name passes through; an unknown name becomes null so GeckoLib is never asked to
        // play it.
        if (name == null || animations.animations().containsKey(name)) {
            return name;
        }
        Ref.LOG.warn("geoModel {}: no animation '{}' in {}", config.model(), name, config.animations());
        return null;
    }

    private void fail(GeoModelConfig config, String why) {
        // Set.add returns false for a config already present, which limits each config to one
        // warning.
        if (broken.add(config)) {
            Ref.LOG.warn("Not drawing geoModel {}: {}", config.model(), why);
        }
    }
}
