// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what this project calls.
package net.minecraft.core.particles;

/** What a particle is, as sent to clients. */
public interface ParticleOptions {
}
