/*
 * Runs sleep and dawn rules in the launcher's overworld, whose clock is set through a
 * GameTestHelper. One test asks SleepRules directly whether a nap ends at dawn. The others put a
 * real bed under the player or run a game test. Every test restores what it changed in finally:
 * the clock, the block under the player, the player's sleep and the player's place. The planet
 * test also deletes the planet it made.
 */
package com.melnevex.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A nap ends at dawn in the launcher's overworld, whose clock a game test sets; a bed sets spawn by day; a sleeper in a bed rests, and wakes at dawn; on a planet a bed goes by the overworld's clock. */
class DawnLaunchTest {

    @Test
    void aNapEndsInTheFirstTicksOfTheDay() {
        // The game time is kept before anything is changed, and finally sets it back.
        ServerLevel level = Launcher.start(false).server().overworld();
        long before = level.getGameTime();
        // The helper is used here only to set the clock.
        GameTestHelper helper = new GameTestHelper(level, BlockPos.ZERO);
        try {
            // A day is 24,000 ticks, so 24,005 is five ticks into a new day and 24,025 is
            // twenty-five.
            helper.setTime(24_005);
            assertTrue(SleepRules.dawnWakes(level, BlockPos.ZERO, 30), "a 30-tick nap did not end at dawn");
            helper.setTime(24_025);
            assertFalse(SleepRules.dawnWakes(level, BlockPos.ZERO, 30), "a nap ended past the dawn window");
        } finally {
            helper.setTime(before);
        }
    }

    @Test
    void aBedRefusingSleepByDayStillSetsSpawn() {
        GameTestRun.run(Launcher.start(false), "melnevex_core_time:bed_sets_spawn_by_day", new BlockPos(31000, 100, 31000));
    }

    @Test
    void aSleeperInABedAtNightRestsAndWakesAtDawn() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        ServerLevel level = player.level();
        long before = level.getGameTime();
        BlockPos head = player.blockPosition();
        BlockState was = level.getBlockState(head);
        GameTestHelper helper = new GameTestHelper(level, BlockPos.ZERO);
        Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        try {
            // 18,000 is midnight, when lying down is allowed.
            helper.setTime(18_000);
            level.setBlockAndUpdate(head, Blocks.BED.pick(DyeColor.RED).defaultBlockState());
            AbstractBedBlock bed = (AbstractBedBlock) level.getBlockState(head).getBlock();
            assertTrue(player.startSleepInBed(bed, level.getBlockState(head), bed.getBedRule(level, head), head).right().isPresent(), "could not lie down at midnight");
            // A large starting value makes the reset to 0 easy to see.
            player.getStats().setValue(player, sinceRest, 100_000);
            launcher.tick(SleepRules.REST_TICKS);
            assertTrue(player.isSleeping(), "woken in the night");
            assertEquals(0, player.getStats().getValue(sinceRest), "five seconds asleep did not count as rest");
            // 23,900 is 100 ticks before the day turns, so 400 ticks carry the clock well past
            // dawn.
            helper.setTime(23_900);
            launcher.tick(400);
            assertFalse(player.isSleeping(), "still asleep after dawn");
        } finally {
            player.stopSleeping();
            level.setBlockAndUpdate(head, was);
            helper.setTime(before);
        }
    }

    @Test
    void onAPlanetABedReadsTheOverworldsClockNotThePlanetsOwnTicks() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        ServerLevel overworld = launcher.server().overworld();
        long before = overworld.getGameTime();
        Vec3 was = player.position();
        // Takes the new planet's dimension id from the command's reply.
        Matcher made = Pattern.compile("melnevex_portals:[a-z0-9_]+").matcher(launcher.run("hardhoofportals planet dusk 1"));
        assertTrue(made.find(), "no planet was made");
        try {
            // The planet's own tick count reaches morning, while the clock every ordinary dimension reads is at midnight.
            launcher.tick(1000);
            // Set after the planet's 1000 ticks, so the only clock at midnight is the overworld's.
            overworld.setDayTime(18_000);
            assertTrue(launcher.run("hardhoofportals go " + made.group()).startsWith("Went to"));
            ServerLevel planet = player.level();
            BlockPos head = player.blockPosition();
            planet.setBlockAndUpdate(head, Blocks.BED.pick(DyeColor.RED).defaultBlockState());
            AbstractBedBlock bed = (AbstractBedBlock) planet.getBlockState(head).getBlock();
            // Lying down works only if the planet's bed reads the overworld's midnight.
            assertTrue(player.startSleepInBed(bed, planet.getBlockState(head), bed.getBedRule(planet, head), head).right().isPresent(),
                    "could not lie down at midnight on the planet");
        } finally {
            player.stopSleeping();
            // Takes the player back to the overworld at the saved position before the planet is
            // deleted.
            player.teleportTo(overworld, was.x, was.y, was.z, Set.of(), player.getYRot(), player.getXRot(), true);
            overworld.setDayTime(before);
            launcher.run("hardhoofportals delete " + made.group());
        }
    }
}
