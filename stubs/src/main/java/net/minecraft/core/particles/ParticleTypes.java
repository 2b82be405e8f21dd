// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only what this project calls.
package net.minecraft.core.particles;

public class ParticleTypes {
}
