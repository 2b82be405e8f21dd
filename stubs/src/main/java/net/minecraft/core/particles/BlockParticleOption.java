// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only what this project calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
