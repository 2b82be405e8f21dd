package com.melnevex.tech.travel.bell;

import com.melnevex.GameTestRun;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The diving-bell game tests, run as the launcher's server ticks: the bell's air follows the water's pressure in its well. */
class BellGameTestLaunchTest {

    @Test
    void theBellsAirSqueezesGoingDownAndThePumpTopsItUp() {
        // Each game test gets its own start and an origin 100 blocks apart on x, clear of the zip
        // test's origin at 5600.
        GameTestRun.run(Launcher.start(false), "melnevex_tech:bell_air_squeezes", new BlockPos(5700, 100, 5000));
        GameTestRun.run(Launcher.start(false), "melnevex_tech:bell_pump_tops_up", new BlockPos(5800, 100, 5000));
    }
}
