package com.melnevex.core.client.light;

/**
 * Layout of a brick: one section's 16x16x16 light levels with a one-cell border from its
 * neighbours, 18x18x18 bytes, x fastest, then z, then y (the order {@link LightVolume#packBrick}
 * writes).
 */
final class Bricks {
    private Bricks() {
    }

    /** Byte of the brick cell {@code (x, y, z)}, each 0..17 with 1..16 the section itself. */
    static int index(int x, int y, int z) {
        // For example, section cell (0, 0, 0) sits at brick cell (1, 1, 1), byte (19 * 18) + 1 =
        // 343.
        return (y * 18 + z) * 18 + x;
    }
}
