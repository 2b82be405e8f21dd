// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what this project calls.
package net.minecraft.core.particles;

/** A particle with no options beyond its name. */
public class SimpleParticleType implements ParticleOptions {
    /**
     * Not a ParticleType here.
     */
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
