// Stand-in for Minecraft's HitResult: what the crosshair is on (a block here).
package net.minecraft.world.phys;

public abstract class HitResult {
}
