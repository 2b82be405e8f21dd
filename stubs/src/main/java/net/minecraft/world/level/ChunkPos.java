// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what this project calls.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public ChunkPos(net.minecraft.core.BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static ChunkPos containing(net.minecraft.core.BlockPos pos) {
        return new ChunkPos(pos);
    }

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos(getX(packed), getZ(packed));
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public long pack() {
        return pack(x, z);
    }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    /**
     * The middle here is offset 7 into the chunk, where Minecraft's ChunkPos uses offset 8: for
     * chunk 2 this gives block 39, not 40.
     */
    public int getMiddleBlockX() { return (x << 4) + 7; }
    public int getMiddleBlockZ() { return (z << 4) + 7; }

    public net.minecraft.core.BlockPos getMiddleBlockPosition(int y) {
        return new net.minecraft.core.BlockPos(getMiddleBlockX(), y, getMiddleBlockZ());
    }

    /** Squared distance in chunks to a packed chunk position. */
    public int distanceSquared(long packed) {
        int dx = getX(packed) - x;
        int dz = getZ(packed) - z;
        return dx * dx + dz * dz;
    }
}
