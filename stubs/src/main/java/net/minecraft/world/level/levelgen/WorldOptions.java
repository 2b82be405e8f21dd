// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: only what this project calls.
package net.minecraft.world.level.levelgen;

/** The world's generation options: its seed. */
public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public static long randomSeed() {
        return new java.util.Random().nextLong();
    }
}
