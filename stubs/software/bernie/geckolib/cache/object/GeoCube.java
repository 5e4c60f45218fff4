// Stand-in for GeckoLib's GeoCube: a box of a bone, its corner and size in model pixels (16 to a block).
package software.bernie.geckolib.cache.object;

public record GeoCube(double[] origin, double[] size) {
}
