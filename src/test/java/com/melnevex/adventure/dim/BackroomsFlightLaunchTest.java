package com.melnevex.adventure.dim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.backrooms.BackroomsContent;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The Backrooms' stairwells, as the generator paints them with the blocks the launcher registered. */
class BackroomsFlightLaunchTest {

    @Test
    void eachFlightClimbsStepByStepToTheFloorAbove() {
        Launcher.start(false);
        // A tile whose stairwells go up, and a column of its shaft, across the two chunks the flight spans.
        int x = 15;
        // Step along the stride from x 15 until the stairwell at z 12, on floor 1 of 28, goes up.
        while (BackroomsChunkGenerator.stairCell(x, 12, 1, 28).kind() != BackroomsChunkGenerator.StairKind.UP) {
            x += BackroomsChunkGenerator.STAIR_STRIDE;
        }
        BackroomsChunkGenerator generator = new BackroomsChunkGenerator(
                new Holder.Reference<>(BackroomsChunkGenerator.LEVEL_0_BIOME, null));
        // z 12 to 19 cross two chunk rows: z below 16 is in row 0 and the rest in row 1, so both
        // chunks are generated.
        ChunkAccess south = new ChunkAccess(new ChunkPos(x >> 4, 0), 0, 256);
        ChunkAccess north = new ChunkAccess(new ChunkPos(x >> 4, 1), 0, 256);
        generator.buildTerrain(south, null, null, null, null, null, Set.of()).join();
        generator.buildTerrain(north, null, null, null, null, null, Set.of()).join();
        for (int floor = 0; floor < 28; floor++) {
            // From the carpet's top, each step rises one block with headroom above it.
            int feet = BackroomsChunkGenerator.floorY(floor) + 2;
            // Eight steps over z 12 to 19 rise eight blocks, one floor's spacing.
            for (int z = 12; z < 20; z++, feet++) {
                ChunkAccess chunk = z < 16 ? south : north;
                assertTrue(chunk.getBlockState(new BlockPos(x, feet, z)).is(BackroomsContent.STAIRS.get()),
                        "floor " + floor + ": no step at z " + z);
                assertTrue(chunk.getBlockState(new BlockPos(x, feet + 1, z)).isAir()
                        && chunk.getBlockState(new BlockPos(x, feet + 2, z)).isAir(), "floor " + floor + ": no headroom at z " + z);
            }
            // After eight steps the feet stand on the next floor: 18 + 8 = 26 = 24 + 2.
            assertEquals(BackroomsChunkGenerator.floorY(floor + 1) + 2, feet);
        }
    }
}
