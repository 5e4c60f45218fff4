// Stand-in for GeckoLib's BakedGeoModel: a model file's bones, the ones without a parent at the top.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
