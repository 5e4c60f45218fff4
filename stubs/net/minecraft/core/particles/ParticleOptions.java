// Stand-in for Minecraft's ParticleOptions: what a particle to spawn is, with its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
