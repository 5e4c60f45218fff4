/*
 * Supplies GeckoLib with the model, texture and animation locations for a MachineGeoAnimatable,
 * read from its config, so one model instance serves every machine.
 */
package io.sylalio.mods.mm.compat.geckolib;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Resource paths only — the baked model itself is GeckoLib's business. */
public class MachineGeoModel extends GeoModel<MachineGeoAnimatable> {

    @Override
    public ResourceLocation getModelResource(MachineGeoAnimatable animatable) {
        return animatable.config().model();
    }

    @Override
    public ResourceLocation getTextureResource(MachineGeoAnimatable animatable) {
        // The texture location is returned as given; unlike the model, nothing checks here that it
        // exists.
        return animatable.config().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(MachineGeoAnimatable animatable) {
        // Declared animation file, or the model file itself.
        ResourceLocation animations = animatable.config().animations();
        return animations != null ? animations : animatable.config().model();
    }
}
