/*
 * Starts a server through the launcher and looks up each named tech game test in
 * launcher.gameTests(), requiring it to exist and its function's identifier to be in the
 * TEST_FUNCTION registry. A second test runs the Volt clock game test in full through GameTestRun.
 */
package com.melnevex.tech.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Every tech game test is registered from the launcher's start, with its function in the registry; the Volt clock's test runs whole and passes. */
class TechGameTestsLaunchTest {

    @Test
    void everyTechGameTestIsRegisteredWithItsFunction() {
        Launcher launcher = Launcher.start(false);
        // Registry lookup for test functions, used to check each test's function identifier.
        var functions = BuiltInRegistries.lookup(Registries.TEST_FUNCTION);
        for (String test : List.of(
                "melnevex_tech_host:headless_twin_matches_loaded", "melnevex_tech_host:restart_resumes_program",
                "melnevex_tech_host:frame_crosses_loaded_and_unloaded", "melnevex_tech_host:offline_is_the_same_for_every_caller",
                "melnevex_tech_time:volt_clock_is_local",
                "melnevex_tech_weather:volt_weather_reads_the_storm", "melnevex_tech_weather:taskbar_clock_is_local",
                "melnevex_tech:bell_air_squeezes", "melnevex_tech:bell_pump_tops_up",
                "melnevex_tech:balance_cycle_ledger", "melnevex_tech:balance_natural_head_only",
                "melnevex_tech:tier_kit_raises_one_step", "melnevex_tech:tier_kit_refuses_skips",
                "melnevex_tech:tier_showpiece_banked_once", "melnevex_tech:zip_string_and_ride")) {
            Identifier id = Identifier.parse(test);
            var instance = launcher.gameTests().get(id);
            // A missing id fails with the test's name, so the message shows which entry is absent.
            assertTrue(instance != null, test + " is not registered");
            assertTrue(functions.containsKey(instance.function().identifier()), test + " has no function");
        }
    }

    @Test
    void theVoltClockReadsThePlanetsLocalTime() {
        // The test is run at x and z 6000, far from the 40 to 90 coordinates the other launch
        // tests build at.
        GameTestRun.run(Launcher.start(false), "melnevex_tech_time:volt_clock_is_local", new BlockPos(6000, 100, 6000));
    }
}
