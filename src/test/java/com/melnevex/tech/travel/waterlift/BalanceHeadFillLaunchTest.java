/*
 * Places a tier 2 balance head, a run of fluid pipes and a water pump on a water block, lets the
 * server tick, and then reads the head's block entity. The test checks two things: the head's
 * verdict must report a natural head, and its tank must hold some water. A finally block removes
 * all six placed positions whether or not the assertions pass.
 */
package com.melnevex.tech.travel.waterlift;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.steam.SteamContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The balance head from the launcher's start: piped to a pump on a pool level with it, it traces the pump and fills its tank. */
class BalanceHeadFillLaunchTest {

    @Test
    void aHeadPipedToAPumpedPoolFillsItsTank() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos head = new BlockPos(170, 80, 140);
        // With the head at (170,80,140), the pump sits at (173,81,140) and the pipes fill
        // (170,81,140) to (172,81,140), so there is one unbroken pipe row from above the head to
        // the pump's west face.
        BlockPos pump = head.offset(3, 1, 0);
        BlockPos[] pipes = {head.above(), head.offset(1, 1, 0), head.offset(2, 1, 0)};
        level.setBlockAndUpdate(head, BalanceContent.HEADS.block(Tier.T2).orElseThrow().get().defaultBlockState());
        level.setBlockAndUpdate(pump.below(), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(pump, SteamContent.WATER_PUMP_1.get().defaultBlockState());
        for (BlockPos pipe : pipes) level.setBlockAndUpdate(pipe, SteamContent.FLUID_PIPE_1.get().defaultBlockState());
        try {
            // The assertions below only hold if the head has traced the pipes and drawn water
            // within these 40 server ticks.
            launcher.tick(40);
            BalanceHeadBlockEntity entity = (BalanceHeadBlockEntity) level.getBlockEntity(head);
            assertTrue(entity.verdict().natural(), "the head found no natural head: " + entity.verdict());
            assertTrue(entity.tank().amount() > 0, "the head took no water: " + entity.describe());
        } finally {
            for (BlockPos at : new BlockPos[] {head, pump, pump.below(), pipes[0], pipes[1], pipes[2]}) level.removeBlock(at, false);
        }
    }
}
