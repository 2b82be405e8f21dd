package com.melnevex.magic.school.witchery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A kettle over the game's campfire, from the launcher's start. */
class KettleHeatLaunchTest {

    @Test
    void aFilledKettleOverALitCampfireSteeps() {
        ServerLevel level = Launcher.start(false).server().overworld();
        BlockPos at = new BlockPos(44, 91, 20);
        level.setBlockAndUpdate(at.below(), Blocks.CAMPFIRE.defaultBlockState());
        level.setBlockAndUpdate(at, WitcheryContent.KETTLE.get().defaultBlockState());
        try {
            KettleBlockEntity kettle = (KettleBlockEntity) level.getBlockEntity(at);
            kettle.fill(Receipts.Base.WATER);
            assertTrue(kettle.canSteep(level), "the kettle over a lit campfire is cold: " + kettle.status(level).getString());
        } finally {
            level.removeBlock(at, false);
            level.removeBlock(at.below(), false);
        }
    }
}
