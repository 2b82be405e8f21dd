package com.melnevex.tech.travel.zipline;

import com.melnevex.GameTestRun;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The zip-line game test's creative player strings the line and boards it, from the launcher's start. */
class ZipGameTestLaunchTest {

    @Test
    void theZipGameTestStringsAndBoardsTheLine() {
        // Origin at x 5600, 100 blocks clear of the bell tests' origins.
        GameTestRun.run(Launcher.start(false), "melnevex_tech:zip_string_and_ride", new BlockPos(5600, 100, 5000));
    }
}
