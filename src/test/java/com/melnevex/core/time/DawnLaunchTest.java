package com.melnevex.core.time;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A nap ends at dawn in the launcher's overworld, whose clock a game test sets. */
class DawnLaunchTest {

    @Test
    void aNapEndsInTheFirstTicksOfTheDay() {
        ServerLevel level = Launcher.start(false).server().overworld();
        long before = level.getGameTime();
        GameTestHelper helper = new GameTestHelper(level, BlockPos.ZERO);
        try {
            helper.setTime(24_005);
            assertTrue(SleepRules.dawnWakes(level, BlockPos.ZERO, 30), "a 30-tick nap did not end at dawn");
            helper.setTime(24_025);
            assertFalse(SleepRules.dawnWakes(level, BlockPos.ZERO, 30), "a nap ended past the dawn window");
        } finally {
            helper.setTime(before);
        }
    }
}
