// Stand-in for Minecraft in this project: what a particle effect is.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
