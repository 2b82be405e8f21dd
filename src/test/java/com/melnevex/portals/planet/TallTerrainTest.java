/*
 * Tests the tall planet model at 64 chunks across. Columns are checked for being fixed by seed,
 * wrapping every BLOCKS along x and z, keeping ground within margins, and holding consistent sea
 * and land fields. Other tests show that classic planets have no tall relief and trace a sea
 * column's block stack. They also cover wind directions by latitude, seeding of gas pockets per
 * wrapped chunk, and aquifers that appear only under dry land. Most tests sample columns through
 * grid(), a fixed-order lattice, so lists from two models can be compared entry by entry.
 */
package com.melnevex.portals.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.environment.Underground;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.TallClimate;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.dim.planet.TallGeology;
import com.melnevex.portals.dim.planet.TallTerrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The rules tall planets rest on: their columns, climate belts and underground. */
class TallTerrainTest {

    private static final int SIZE = 64;
    /**
     * 64 chunks times 16 gives 1024 blocks, the distance after which columns repeat.
     */
    private static final int BLOCKS = SIZE * 16;

    private static PlanetModel tall(long seed) {
        // Hill terrain with planet climate. The same settings are used for every tall model here,
        // so only the seed varies.
        return new PlanetModel(PlanetSettings.tall(seed, SIZE, PlanetSettings.Terrain.HILLS,
                PlanetSettings.Climate.PLANET, 70));
    }

    /**
     * Samples every 32 blocks, giving 32 steps per axis and 1024 columns. Rows run in z with x
     * inside, so two grids line up position by position.
     */
    private static List<TallColumn> grid(PlanetModel model) {
        List<TallColumn> out = new ArrayList<>();
        for (int z = 0; z < BLOCKS; z += 32) {
            for (int x = 0; x < BLOCKS; x += 32) {
                out.add(model.tallColumn(x, z));
            }
        }
        return out;
    }

    @Test
    void columnsAreFixedBySeedWrapAndStayInTheWorld() {
        List<TallColumn> first = grid(tall(42L));
        assertEquals(first, grid(tall(42L)));
        assertNotEquals(first, grid(tall(43L)));
        PlanetModel model = tall(42L);
        // Shifting x by +1024 and z by -3072 lands on the same column, showing that wrapping works
        // both ways and for negative coordinates too.
        assertEquals(model.tallColumn(100, 200), model.tallColumn(100 + BLOCKS, 200 - 3 * BLOCKS));
        boolean sea = false;
        boolean land = false;
        boolean abyss = false;
        for (TallColumn c : first) {
            assertTrue(c.ground() >= TallTerrain.MIN_Y + TallTerrain.MARGIN
                    && c.ground() <= TallTerrain.MAX_Y - TallTerrain.MARGIN, "ground " + c.ground());
            if (c.water()) {
                sea = true;
                assertEquals(TallTerrain.SEA, c.waterLevel());
                // The floor depth is counted down from the top water block. For example, ground at
                // SEA - 101 gives a depth of 100.
                assertEquals(TallTerrain.SEA - 1 - c.ground(), c.floorDepth());
                abyss |= c.floorDepth() > 1000;
            } else {
                land = true;
                // On land the water level sits one above the ground and the floor depth is 0.
                assertEquals(c.ground() + 1, c.waterLevel());
                assertEquals(0, c.floorDepth());
            }
        }
        // With seed 42 the sampled grid has to contain land, sea, and at least one column whose
        // floor lies more than 1000 blocks down.
        assertTrue(sea && land && abyss, "a tall planet has land, sea and an abyss over a thousand blocks deep");
    }

    @Test
    void classicPlanetsHaveNoTallColumns() {
        PlanetModel classic = new PlanetModel(new PlanetSettings(1L, 16, 16, PlanetSettings.Terrain.HILLS,
                PlanetSettings.Climate.PLANET, 50, false, false));
        // A classic model has no relief, and asking it for a tall column throws instead of
        // returning null.
        assertNull(classic.relief());
        assertThrows(IllegalStateException.class, () -> classic.tallColumn(0, 0));
    }

    @Test
    void blocksOfAColumnRunFromBedrockThroughRockAndWater() {
        PlanetModel model = tall(42L);
        // The first sampled column that is more than 100 blocks deep, so the ground lies well
        // below sea level.
        TallColumn sea = grid(model).stream().filter(c -> c.floorDepth() > 100).findFirst().orElseThrow();
        BlockState[] blocks = TallTerrain.column(sea, TallTerrain.MIN_Y, TallTerrain.MAX_Y);
        // A stack from MIN_Y to MAX_Y has one entry per block height. Index 0 is MIN_Y, which is
        // bedrock.
        assertEquals(TallTerrain.HEIGHT, blocks.length);
        assertSame(Blocks.BEDROCK.defaultBlockState(), blocks[0]);
        // Ten blocks below the ground is deepslate, SEA - 1 is the top water block, and SEA itself
        // is air.
        assertSame(TallTerrain.DEEPSLATE, TallTerrain.at(sea, sea.ground() - 10));
        assertSame(Blocks.WATER.defaultBlockState(), TallTerrain.at(sea, TallTerrain.SEA - 1));
        assertSame(Blocks.AIR.defaultBlockState(), TallTerrain.at(sea, TallTerrain.SEA));
    }

    @Test
    void windBeltsTurnWithLatitude() {
        // Distance from the equator is normalised. Halfway across, at 512 of 1024 blocks, gives 0,
        // and the edge at 0 gives 1.
        assertEquals(0.0, TallClimate.fromEquator(BLOCKS / 2.0, BLOCKS), 1e-9);
        assertEquals(1.0, TallClimate.fromEquator(0, BLOCKS), 1e-9);
        double[] trades = TallClimate.wind(0.15, true);
        double[] westerlies = TallClimate.wind(0.5, true);
        double[] southernTrades = TallClimate.wind(0.15, false);
        // Each wind is an x, z pair in Minecraft axes, where negative x is west and positive z is
        // south.
        assertTrue(trades[0] < 0 && trades[1] > 0, "northern trades blow west and south, toward the equator");
        assertTrue(westerlies[0] > 0 && westerlies[1] < 0, "westerlies blow east and toward the pole");
        assertTrue(southernTrades[1] < 0, "southern trades blow north, toward the equator");
    }

    @Test
    void pocketsAreSeededPerWrappedChunkAndHoldTheirGas() {
        TallGeology geology = tall(42L).relief().geology();
        TallGeology.PocketSite site = null;
        int cx = 0;
        // Scans along chunk row z = 5 until a chunk has a pocket. Because cx is incremented after
        // the hit, cx - 1 is the chunk where it was found.
        for (; site == null; cx++) {
            site = geology.pockets(cx, 5).stream().findFirst().orElse(null);
        }
        // The chunk one planet-width further east yields the same pockets, only shifted by BLOCKS
        // in x. The shift is undone here before comparing.
        assertEquals(geology.pockets(cx - 1, 5), geology.pockets(cx - 1 + SIZE, 5).stream()
                .map(s -> new TallGeology.PocketSite(s.gas(), s.x() - BLOCKS, s.y(), s.z(), s.rx(), s.ry(), s.rz(),
                        s.methane(), s.oxygen(), s.carbonDioxide(), s.overpressureKpa()))
                .toList());
        // Looking up the site's own centre returns that same site.
        assertEquals(site, geology.pocketAt(site.x(), site.y(), site.z()));
        Underground.Pocket pocket = geology.describe(site);
        assertEquals(site.gas(), pocket.gas());
        if (site.gas() == Underground.Gas.FIREDAMP) {
            assertTrue(pocket.mix().methane() > 0);
        } else {
            // Any gas other than firedamp must describe a mix with under 15% oxygen and no
            // methane.
            assertTrue(pocket.mix().oxygen() < 0.15 && pocket.mix().methane() == 0);
        }
    }

    @Test
    void aquifersLieUnderDryLandOnly() {
        PlanetModel model = tall(42L);
        TallGeology geology = model.relief().geology();
        // Samples every 64 blocks, which is 16 per axis and 256 columns.
        for (int z = 0; z < BLOCKS; z += 64) {
            for (int x = 0; x < BLOCKS; x += 64) {
                TallColumn c = model.tallColumn(x, z);
                Underground.Aquifer aquifer = geology.aquifer(x, z, c);
                if (c.water()) {
                    assertNull(aquifer);
                } else if (aquifer != null) {
                    // An aquifer lies wholly below the ground. Its water top is no higher than its
                    // top, and its head is at or above the water top.
                    assertTrue(aquifer.top() < c.ground() && aquifer.bottom() < aquifer.top());
                    assertTrue(aquifer.waterTop() <= aquifer.top() && aquifer.headY() >= aquifer.waterTop());
                    assertNotNull(c.province());
                }
            }
        }
    }
}
