// Stand-in for Mystical Agriculture's API entry point: its crop registry.
package com.blakebr0.mysticalagriculture.api;

import com.blakebr0.mysticalagriculture.api.registry.ICropRegistry;
import com.blakebr0.mysticalagriculture.registry.CropRegistry;

public final class MysticalAgricultureAPI {
    private MysticalAgricultureAPI() {
    }

    public static ICropRegistry getCropRegistry() {
        return CropRegistry.INSTANCE;
    }
}
