// Stand-in for Minecraft's LightTexture: packing of block and sky light.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    /** The lightmap bound for drawing, and unbound again (GPU state: nothing to do). */
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xFFFF;
    }
}
