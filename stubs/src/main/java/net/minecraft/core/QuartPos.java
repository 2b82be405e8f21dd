// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what this project calls.
package net.minecraft.core;

/** Quart positions: 4-block cells, the grain of biomes. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }
}
