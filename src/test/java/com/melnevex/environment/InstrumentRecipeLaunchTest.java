package com.melnevex.environment;

import com.melnevex.GameTestRun;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The instruments' game test off the planets, from the launcher's start: it finds the wind vane's shipped recipe by its key. */
class InstrumentRecipeLaunchTest {

    @Test
    void theInstrumentsGameTestFindsTheWindVaneRecipe() {
        // Starts the launcher with false and runs the game test named by its key at that fixed
        // block position.
        GameTestRun.run(Launcher.start(false), "melnevex_environment:instruments_off_the_planets", new BlockPos(5600, 100, 5000));
    }
}
