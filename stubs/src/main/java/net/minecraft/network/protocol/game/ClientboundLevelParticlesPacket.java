// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Particles at a point, spread and moving as given. */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
        double x, double y, double z, float xDist, float yDist, float zDist,
        float xMaxSpeed, float yMaxSpeed, float zMaxSpeed, int count, RandomizationType randomizationType)
        implements Packet<ClientGamePacketListener> {

    /** How each particle's motion is drawn from the maximum speeds. */
    public enum RandomizationType {
        SIMPLE, UNIFORM
    }
}
