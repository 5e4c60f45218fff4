// Stand-in for Mystical Agriculture's CropTier: a crop's tier, 1 (inferium) to 6 (insanium).
package com.blakebr0.mysticalagriculture.api.crop;

public record CropTier(int value) {
    public int getValue() {
        return value;
    }
}
