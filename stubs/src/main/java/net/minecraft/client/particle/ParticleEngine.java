// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only what this project calls.
package net.minecraft.client.particle;

public class ParticleEngine {
}
