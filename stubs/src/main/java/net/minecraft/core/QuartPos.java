// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what this project calls.
package net.minecraft.core;

/** Quart positions: 4-block cells, the grain of biomes. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }

    public static int fromSection(int section) {
        return section << 2;
    }

    public static int toSection(int quart) {
        return quart >> 2;
    }
}
