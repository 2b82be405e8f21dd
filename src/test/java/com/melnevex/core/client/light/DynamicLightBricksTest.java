/*
 * Bakes one light source into a brick cache and finds its brick both through the cache and by
 * replaying the GPU-side hash lookup. It reads light levels and the opaque mark from the brick,
 * then removes the source and expects the brick freed.
 */
package com.melnevex.core.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A held light's volume baked into bricks and found again through the GPU index. */
class DynamicLightBricksTest {

    /**
     * Entries are four shorts (x, y, z, slot), and a slot of -1 marks an empty entry. A lookup
     * starts at hash & mask and probes linearly, no further than longestProbe.
     */
    private static int slotByIndex(BrickIndex index, int sx, int sy, int sz) {
        short[] table = index.table();
        int at = BrickIndex.hash(sx, sy, sz) & index.mask();
        for (int probe = 0; probe <= index.longestProbe(); probe++, at = (at + 1) & index.mask()) {
            if (table[at * 4 + 3] != -1 && table[at * 4] == sx && table[at * 4 + 1] == sy && table[at * 4 + 2] == sz) {
                return table[at * 4 + 3];
            }
        }
        return -1;
    }

    @Test
    void sourceIsBakedIntoBricksAndGoesAgain() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        level.setBlock(new BlockPos(10, 64, 8), Blocks.STONE.defaultBlockState(), 3);
        BlockMedia media = new BlockMedia(level);
        LightVolume volume = new LightVolume(media, media);
        BrickCache cache = new BrickCache();

        volume.setSources(new long[]{BlockPos.asLong(8, 64, 8)}, new int[]{12}, 1);
        volume.update();
        cache.apply(volume);

        // Block (8, 64, 8) lies in section (0, 4, 0), since 64 / 16 = 4.
        int slot = cache.brickOf(SectionPos.asLong(0, 4, 0));
        assertTrue(slot >= 0);
        assertEquals(slot, slotByIndex(cache.index(), 0, 4, 0));
        byte[] brick = cache.mirror(slot);
        // Brick indices take local coordinates plus one on each axis. The source's own voxel holds
        // 12, and its neighbour toward +x holds 11.
        assertEquals(12, brick[Bricks.index(8 + 1, 0 + 1, 8 + 1)] & 15);
        assertEquals(11, brick[Bricks.index(9 + 1, 1, 9)] & 15);
        // The stone is opaque and dark; behind it the light arrives around it, five steps out.
        assertEquals(LightVolume.OPAQUE, brick[Bricks.index(10 + 1, 1, 9)] & 0xFF);
        assertEquals(7, brick[Bricks.index(11 + 1, 1, 9)] & 15);

        volume.setSources(new long[0], new int[0], 0);
        volume.update();
        cache.apply(volume);
        assertEquals(-1, cache.brickOf(SectionPos.asLong(0, 4, 0)));
        assertEquals(0, cache.size());
    }
}
