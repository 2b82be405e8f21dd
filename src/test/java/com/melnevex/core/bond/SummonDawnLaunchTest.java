package com.melnevex.core.bond;

import com.melnevex.GameTestRun;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Core's summon and bond game tests of the first commit pass from the launcher's start. */
class SummonDawnLaunchTest {

    @Test
    void aSummonCrumblesAtDawnThroughItsSequence() {
        // Each game test runs at its own position, well away from the others.
        GameTestRun.run(Launcher.start(false), "melnevex_core:summon_crumbles_at_local_dawn", new BlockPos(5900, 100, 5000));
    }

    /** A summon's bond and terms are saved with it and come back when it is loaded. */
    @Test
    void aSummonsBondAndTermsComeBackFromDisk() {
        Launcher launcher = Launcher.start(false);
        // Both tests share one launcher, 300 blocks apart.
        GameTestRun.run(launcher, "melnevex_core:bond_summon_survives_reload", new BlockPos(47000, 100, 47000));
        GameTestRun.run(launcher, "melnevex_core:summon_never_comes_back_from_disk", new BlockPos(47300, 100, 47000));
    }

    /** Setting a summon's target posts the change, and the summon drops an ally as its target. */
    @Test
    void aSummonNeverTakesAnAllyForItsTarget() {
        GameTestRun.run(Launcher.start(false), "melnevex_core:summon_never_targets_allies", new BlockPos(47600, 100, 47000));
    }
}
