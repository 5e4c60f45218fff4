// Stand-in for Mystical Agriculture's ICropRegistry: every crop the mod and its addons registered.
package com.blakebr0.mysticalagriculture.api.registry;

import com.blakebr0.mysticalagriculture.api.crop.Crop;

import java.util.List;

public interface ICropRegistry {
    List<Crop> getCrops();
}
