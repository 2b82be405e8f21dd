/*
 * Sets a bed 20 blocks east of the player in a server-only launch, then sleeps in it and wakes.
 * The player is returned to the start, and the test confirms no shrine is recorded. The road
 * petition's arrival must then put the player at the bed's head. The finally block wakes and
 * returns the player and restores the block that was there.
 */
package com.melnevex.magic.school.divine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The road petition's end: without a shrine, the petitioner is taken to their bed. */
class RoadPetitionLaunchTest {

    @Test
    void withoutAShrineTheRoadEndsAtTheBed() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        ServerLevel level = player.level();
        Vec3 start = player.position();
        BlockPos head = player.blockPosition().offset(20, 0, 0);
        // The replaced block is saved so finally can put it back.
        BlockState was = level.getBlockState(head);
        try {
            level.setBlockAndUpdate(head, Blocks.BED.pick(DyeColor.RED).defaultBlockState());
            AbstractBedBlock bed = (AbstractBedBlock) level.getBlockState(head).getBlock();
            // The sleep-and-wake is what gives the arrival a bed to find, and the teleport back
            // leaves the distance that the arrival must cover.
            player.startSleepInBed(bed, level.getBlockState(head), bed.getBedRule(level, head), head);
            player.stopSleeping();
            player.teleportTo(start.x, start.y, start.z);
            assertTrue(FavourState.of(player).shrine().isEmpty());

            Petitions.safeRoadArrives(player);
            assertEquals(head, player.blockPosition());
        } finally {
            player.stopSleeping();
            player.teleportTo(start.x, start.y, start.z);
            level.setBlockAndUpdate(head, was);
        }
    }
}
