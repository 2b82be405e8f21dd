// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only what this project calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around the origin; everything within {@link #getSize()} / 2 is inside. */
public class WorldBorder {
    /**
     * Always centred on the origin here; Minecraft's border centre can be moved.
     */
    private double size = 59_999_968;
    private int absoluteMaxSize = 29_999_984;

    public void setAbsoluteMaxSize(int max) {
        this.absoluteMaxSize = max;
    }

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }

    public boolean isWithinBounds(AABB box) {
        double half = size / 2;
        return box.maxX > -half && box.minX < half && box.maxZ > -half && box.minZ < half;
    }
}
