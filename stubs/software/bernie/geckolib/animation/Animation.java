// Stand-in for GeckoLib's Animation: one baked animation of an animation file; its name and length in seconds.
package software.bernie.geckolib.animation;

public record Animation(String name, double length) {
}
