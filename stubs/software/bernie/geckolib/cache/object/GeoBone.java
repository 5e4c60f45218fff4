// Stand-in for GeckoLib's GeoBone: a named part of a model with its cubes and child bones.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record GeoBone(String name, List<GeoCube> cubes, List<GeoBone> children) {
}
