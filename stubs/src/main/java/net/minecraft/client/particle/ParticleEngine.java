// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only what this project calls.
package net.minecraft.client.particle;

public class ParticleEngine {
    public final net.minecraft.server.packs.resources.ResourceManager resourceManager;
    public ParticleEngine() { this(null, net.minecraft.server.packs.resources.ResourceManager.EMPTY); }
    public ParticleEngine(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.server.packs.resources.ResourceManager resourceManager) { this.resourceManager = resourceManager; }
    /**
     * Does nothing here; Minecraft's engine advances every live particle.
     */
    public void tick() { }
    public void clearParticles() { }
}
