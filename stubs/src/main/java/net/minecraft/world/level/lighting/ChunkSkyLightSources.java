// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources: only what this project calls.
package net.minecraft.world.level.lighting;

/** Per column of a chunk, the lowest y down to which the sky shines undimmed (index z * 16 + x). */
public class ChunkSkyLightSources {
    private final int minY;
    private final int[] lowest = new int[256];

    public ChunkSkyLightSources(net.minecraft.world.level.LevelHeightAccessor level) {
        this.minY = level.getMinY();
        java.util.Arrays.fill(lowest, minY);
    }

    public int getLowestSourceY(int x, int z) {
        return lowest[(x & 15) + (z & 15) * 16];
    }

    public int getHighestLowestSourceY() {
        int max = Integer.MIN_VALUE;
        for (int y : lowest) max = Math.max(max, y);
        return max;
    }

    /** Sets the lowest source of column {@code index}, never below the level's bottom. */
    public void set(int index, int y) {
        lowest[index] = Math.max(minY, y);
    }
}
