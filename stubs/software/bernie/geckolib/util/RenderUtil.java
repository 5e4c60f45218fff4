// Stand-in for GeckoLib's RenderUtil: the render clock, in ticks of wall time.
package software.bernie.geckolib.util;

public final class RenderUtil {
    private RenderUtil() {
    }

    public static double getCurrentTick() {
        return System.nanoTime() / 1e9 * 20;
    }
}
