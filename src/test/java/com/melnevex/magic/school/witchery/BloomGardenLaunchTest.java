package com.melnevex.magic.school.witchery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The Bloom of a kettle's garden: capped by its flowers, drawn down, and wilting below a quarter. */
class BloomGardenLaunchTest {

    @Test
    void aGardenIsDrawnAndWiltsBelowAQuarter() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = (ServerLevel) launcher.player().level();
        BlockPos kettle = new BlockPos(400, 64, 400);
        // Eight poppies sit at x offsets -2 to 1 and z offsets 1 to 2, all within the reach.
        for (int i = 0; i < 8; i++) level.setBlock(kettle.offset(i % 4 - 2, 0, i / 4 + 1), Blocks.POPPY.defaultBlockState(), 3);
        // A flower beyond the reach does not count.
        level.setBlock(kettle.offset(Bloom.REACH + 1, 0, 0), Blocks.POPPY.defaultBlockState(), 3);
        Bloom bloom = Bloom.get(level);
        // A reset makes the next read treat the garden as never read.
        bloom.reset(kettle);

        Bloom.Reading full = bloom.read(level, kettle);
        assertEquals(8, full.cap());
        assertEquals(8.0, full.stored(), 1e-9, "a garden never read starts full");

        assertTrue(bloom.draw(level, kettle, 3));
        // A failed draw takes nothing: 8 - 3 leaves 5 after both draws.
        assertFalse(bloom.draw(level, kettle, 6), "more was drawn than the garden holds");
        assertEquals(5.0, bloom.read(level, kettle).stored(), 1e-9);
        assertEquals(0L, bloom.read(level, kettle).wiltLeft());

        // Below a quarter of the cap (2) the garden wilts and grows nothing back meanwhile.
        assertTrue(bloom.draw(level, kettle, 4));
        assertEquals(Bloom.WILT_TICKS, bloom.read(level, kettle).wiltLeft());
        launcher.tick(600);
        Bloom.Reading wilting = bloom.read(level, kettle);
        assertEquals(1.0, wilting.stored(), 1e-9, "a wilting garden grew back");
        // Wilt counts down with the ticks while stored stays at 1.
        assertEquals(Bloom.WILT_TICKS - 600, wilting.wiltLeft());
    }
}
