// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what this project calls.
package net.minecraft.core;

/**
 * Unlike the game's SectionPos, this is not a Vec3i, so it never equals a BlockPos or Vec3i with
 * the same coordinates and has none of Vec3i's methods.
 */
public class SectionPos {
    public static long offset(long packed, int dx, int dy, int dz) { return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz); }
    /** The packed section of a block position. */
    public static long asLong(BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }
    /** The packed section of a packed block position. */
    public static long blockToSection(long blockPos) {
        return asLong(BlockPos.getX(blockPos) >> 4, BlockPos.getY(blockPos) >> 4, BlockPos.getZ(blockPos) >> 4);
    }
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) {
        return new SectionPos(chunk.x(), y, chunk.z());
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static SectionPos of(net.minecraft.world.phys.Vec3 pos) {
        return new SectionPos(blockToSectionCoord(pos.x), blockToSectionCoord(pos.y), blockToSectionCoord(pos.z));
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    /** Packed as in the game: 22 bits x, 22 bits z, 20 bits y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) { return (int) (packed >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    public long asLong() {
        return asLong(x, y, z);
    }

    /** The block at a section-relative index packed as in the game (x, z, y nibbles, 4 bits each). */
    public BlockPos relativeToBlockPos(short packed) {
        return new BlockPos((x << 4) + (packed >>> 8 & 15), (y << 4) + (packed & 15), (z << 4) + (packed >>> 4 & 15));
    }

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, SectionPos> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.VAR_LONG.map(SectionPos::of, SectionPos::asLong);

    @Override
    public boolean equals(Object o) {
        return o instanceof SectionPos s && s.x == x && s.y == y && s.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong());
    }
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int blockToSectionCoord(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
