// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what this project calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(Types type, int minY) {
        this.type = type;
        java.util.Arrays.fill(heights, minY);
    }

    /** Raises the column to {@code y + 1} when the state counts for this map; true when it changed. */
    public boolean update(int x, int y, int z, net.minecraft.world.level.block.state.BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        if (type.isOpaque().test(state) && y + 1 > heights[i]) {
            heights[i] = y + 1;
            return true;
        }
        return false;
    }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Which states count for this map: anything but air. */
        public java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> isOpaque() {
            // One test for every type, unlike Minecraft, where each differs.
            return state -> state != null && !state.isAir();
        }
    }
}
