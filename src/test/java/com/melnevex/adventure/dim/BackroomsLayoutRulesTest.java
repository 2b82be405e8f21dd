/*
 * Tests the static layout rules of BackroomsChunkGenerator with no launcher or world. It covers
 * floor heights and how many floors fit in a level's height, where the spawn is and that its
 * column is open, zones that hold across a SUPER-sized cell, the maze wall grid, and which way a
 * tile's stairwell runs on the bottom, top and middle floors.
 */
package com.melnevex.adventure.dim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;

import org.junit.jupiter.api.Test;

/** The Backrooms layout rules the chunk generator paints from: floors, zones, walls and stairwells. */
class BackroomsLayoutRulesTest {

    /**
     * A minimal LevelHeightAccessor that answers only min Y and height, which is all maxLevel
     * reads here.
     */
    private static LevelHeightAccessor height(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int getMinY() {
                return minY;
            }

            @Override
            public int getHeight() {
                return height;
            }
        };
    }

    @Test
    void floorsStackEveryEightBlocksAndFitTheHeight() {
        // Floor 0 is at 16, and each floor above it is 8 higher.
        assertEquals(16, BackroomsChunkGenerator.floorY(0));
        assertEquals(24, BackroomsChunkGenerator.floorY(1));
        // A 0 to 256 level gives 28, where floorY(28) is 240. A height of 8 gives 0.
        assertEquals(28, BackroomsChunkGenerator.maxLevel(height(0, 256)));
        assertEquals(0, BackroomsChunkGenerator.maxLevel(height(0, 8)));
    }

    @Test
    void theSpawnStandsOnOpenCarpetOfTheGroundFloor() {
        BlockPos feet = BackroomsChunkGenerator.spawnFeet();
        // floorY(0) is 16, and the spawn's feet are 2 above it at 18, the same offset the flight
        // test uses for standing on the carpet.
        assertEquals(new BlockPos(1, 18, 1), feet);
        BackroomsChunkGenerator.Zone zone = BackroomsChunkGenerator.zoneAt(feet.getX(), feet.getZ());
        // The spawn column must be neither wall nor pillar in its zone.
        assertFalse(BackroomsChunkGenerator.isWall(zone, feet.getX(), feet.getZ()));
        assertFalse(BackroomsChunkGenerator.isPillar(zone, feet.getX(), feet.getZ()));
        // The spawn column has no stairwell on floor 0.
        assertEquals(BackroomsChunkGenerator.StairKind.NONE,
                BackroomsChunkGenerator.stairCell(feet.getX(), feet.getZ(), 0, 28).kind());
    }

    @Test
    void zonesHoldAcrossEachSuperCellAndVary() {
        BackroomsChunkGenerator.Zone first = BackroomsChunkGenerator.zoneAt(0, 0);
        // Steps of 7 and 5 sample points across the first super cell, and each must share the zone
        // of 0,0.
        for (int x = 0; x < BackroomsChunkGenerator.SUPER; x += 7) {
            for (int z = 0; z < BackroomsChunkGenerator.SUPER; z += 5) {
                assertEquals(first, BackroomsChunkGenerator.zoneAt(x, z));
            }
        }
        boolean varies = false;
        // Up to 39 further super cells along x are tried, and the loop stops at the first one with
        // a different zone.
        for (int s = 1; s < 40 && !varies; s++) {
            varies = BackroomsChunkGenerator.zoneAt(s * BackroomsChunkGenerator.SUPER, 0) != first;
        }
        assertTrue(varies, "every super cell had the same zone");
    }

    @Test
    void mazeGridCornersAreWallsAndCellInsidesAreOpen() {
        // At x 16 and z -8 both coordinates are multiples of the grid size 8, a grid corner, so it
        // is a wall. The point 3, 5 lies inside a cell and is open.
        assertTrue(BackroomsChunkGenerator.mazeWall(16, -8, 8, 0.62));
        assertFalse(BackroomsChunkGenerator.mazeWall(3, 5, 8, 0.62));
    }

    @Test
    void stairwellsGoUpOrDownButNeverPastTheEnds() {
        int x = 14, z = 12;
        // Floor 0 of 28 must not go down, and floor 28 of 28 must not go up.
        BackroomsChunkGenerator.StairCell ground = BackroomsChunkGenerator.stairCell(x, z, 0, 28);
        BackroomsChunkGenerator.StairCell top = BackroomsChunkGenerator.stairCell(x, z, 28, 28);
        assertNotEquals(BackroomsChunkGenerator.StairKind.DOWN, ground.kind());
        assertNotEquals(BackroomsChunkGenerator.StairKind.UP, top.kind());
        // x 14 is the stairwell's first column (localX 0), and x 13 on floor 5 has no stairwell.
        assertEquals(0, ground.localX());
        assertEquals(BackroomsChunkGenerator.StairKind.NONE, BackroomsChunkGenerator.stairCell(13, z, 5, 28).kind());
        // A tile's stairwell goes one way on every middle floor.
        BackroomsChunkGenerator.StairKind middle = BackroomsChunkGenerator.stairCell(x, z, 5, 28).kind();
        // The point 3 east and 7 south of the first, on floor 9, must run the same way as floor 5,
        // and that way is neither NONE nor absent.
        assertEquals(middle, BackroomsChunkGenerator.stairCell(x + 3, z + 7, 9, 28).kind());
        assertNotEquals(BackroomsChunkGenerator.StairKind.NONE, middle);
    }
}
