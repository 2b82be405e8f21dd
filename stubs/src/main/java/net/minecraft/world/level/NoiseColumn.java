// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

/** One column of blocks from {@code minY} up. */
public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }
}
