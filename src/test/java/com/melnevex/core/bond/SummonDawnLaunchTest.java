package com.melnevex.core.bond;

import com.melnevex.GameTestRun;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Core's summon game test of the first commit that runs as a sequence (idle, check, wait for dawn, check) ends and passes from the launcher's start. */
class SummonDawnLaunchTest {

    @Test
    void aSummonCrumblesAtDawnThroughItsSequence() {
        GameTestRun.run(Launcher.start(false), "melnevex_core:summon_crumbles_at_local_dawn", new BlockPos(5900, 100, 5000));
    }
}
