// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: only what this project calls.
package net.minecraft.core.particles;

/** A kind of particle that takes options of type T. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
