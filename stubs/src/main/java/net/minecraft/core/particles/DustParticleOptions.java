// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: only what this project calls.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
