package io.sylalio.mods.mm.client.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import io.sylalio.mods.mm.compat.geckolib.GeckoLibCompat;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Draws a controller's geo model through the model library, when one is loaded. */
public interface GeoBridge {

    void render(MachineControllerBlockEntity be, GeoModelConfig config, ControllerState state,
                PoseStack pose, MultiBufferSource buffers, int light, float partialTick);

    /** The GeckoLib bridge while GeckoLib is loaded, else null. */
    @Nullable
    static GeoBridge get() {
        return ModList.get().isLoaded("geckolib") ? GeckoLib.BRIDGE : null;
    }

    /** Its own class, so GeckoLib's classes load only once GeckoLib is known to be there. */
    final class GeckoLib {
        static final GeoBridge BRIDGE = new GeckoLibCompat();

        private GeckoLib() {
        }
    }
}
