/*
 * Checks PlanetModel and PlanetSettings through plain object calls. The tests check that columns
 * repeat one tile width away, that a rendered map has roughly the requested share of sea and some
 * labels, that the arrival point stands on dry land, and that settings survive a JSON round trip
 * through their codec. The last test calls hooks of WrapLevelMixin by reflection to check where a
 * position outside the tile is mapped.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.mixin.wrap.WrapLevelMixin;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The planet model: the tile wraps, the sea share is honoured, the arrival is dry land, settings save. */
class PlanetTerrainTest {

    /**
     * Seed 42 and the two 32s keep the model small; the sea test below accepts 0.40 to 0.70 of the
     * map as wet for these settings.
     */
    private static final PlanetSettings SMALL = new PlanetSettings(42L, 32, 32,
            PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55, true, false);

    @Test
    void columnsRepeatAcrossTheTile() {
        PlanetModel model = new PlanetModel(SMALL);
        int w = SMALL.blocksX();
        // Stepping by 37 samples x = 0, 37, 74 and so on, below the tile width.
        for (int x = 0; x < w; x += 37) {
            // Moving one width w up in x and down in z must reach the same column, so the tile
            // wraps on both axes.
            assertEquals(model.column(x, 100), model.column(x + w, 100 - w));
        }
    }

    @Test
    void seaCoversAboutTheRequestedShare() {
        PlanetMap map = PlanetMap.render(new PlanetModel(SMALL), 128);
        int wet = 0;
        for (int j = 0; j < map.height; j++) {
            for (int i = 0; i < map.width; i++) {
                if (map.heightAt(i, j) < PlanetModel.SEA) wet++;
            }
        }
        // The cast keeps the division in floating point: 60 wet cells of 100 give 0.6, where int
        // division would give 0.
        double share = wet / (double) (map.width * map.height);
        assertTrue(share > 0.40 && share < 0.70, "sea share " + share);
        assertFalse(map.labels.isEmpty());
    }

    @Test
    void arrivalIsOnDryLand() {
        PlanetModel model = new PlanetModel(SMALL);
        int[] arrival = model.arrival();
        PlanetModel.Column column = model.column(arrival[0], arrival[2]);
        assertFalse(column.water());
        // Arrival holds x, y and z, and its y is one above the column's height.
        assertEquals(column.height() + 1, arrival[1]);
    }

    @Test
    void settingsRoundTripThroughTheCodec() {
        PlanetSettings tall = PlanetSettings.tall(9L, 64, PlanetSettings.Terrain.MOUNTAINS, PlanetSettings.Climate.COLD, 70);
        var json = PlanetSettings.CODEC.encodeStart(JsonOps.INSTANCE, tall).getOrThrow();
        assertEquals(tall, PlanetSettings.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        assertTrue(tall.isTall());
    }

    @Test
    void aBlockEntitySetOutsideTheTileIsStoredWhereItIsReadAndRemoved() throws Exception {
        // The level's hooks, called as the hooked code calls them (the launcher applies no mixins).
        WrapLevelMixin level = new WrapLevelMixin() { };
        // With this tile the expected result is the position taken modulo 32 on x and z: 40
        // becomes 8, -5 becomes 27, and y is unchanged.
        level.melnevex$setWrap(new WrapTile(2, 2));
        BlockPos outside = new BlockPos(40, 70, -5);
        BlockPos inside = new BlockPos(8, 70, 27);
        assertEquals(inside, levelHook(level, "melnevex$wrapSetBlockEntity", outside));
        assertEquals(inside, levelHook(level, "melnevex$wrapGetBlockEntity", outside));
        assertEquals(inside, levelHook(level, "melnevex$wrapRemoveBlockEntity", outside));
    }

    private static Object levelHook(WrapLevelMixin level, String name, BlockPos pos) throws Exception {
        // getDeclaredMethod also finds non-public hooks, and setAccessible lets the test invoke
        // them.
        Method hook = WrapLevelMixin.class.getDeclaredMethod(name, BlockPos.class);
        hook.setAccessible(true);
        return hook.invoke(level, pos);
    }
}
