package com.melnevex.tech.tier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.zipline.ZipContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Tier kits on a placed machine, from the items the launcher registered. */
class TierKitLaunchTest {

    @Test
    void aKitRaisesAMachineOneTierAndIsUsedUp() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(20, 90, 20);
        level.setBlockAndUpdate(at, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get().defaultBlockState());
        ItemStack kit = new ItemStack(TierContent.kit(Tier.T2).orElseThrow().get());

        TierUpgrade.Outcome outcome = TierUpgrade.apply(level, at, null, Direction.UP, kit);
        assertTrue(outcome.upgraded(), "the kit did not upgrade: " + outcome.result());
        assertEquals(Tier.T2, TierUpgrade.tierAt(level, at));
        assertTrue(kit.isEmpty(), "the kit was not used up");
    }

    @Test
    void kitsGoOneTierAtATimeAndNeverDown() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(24, 90, 20);
        level.setBlockAndUpdate(at, ZipContent.ANCHORS.block(Tier.T2).orElseThrow().get().defaultBlockState());
        var state = level.getBlockState(at);
        assertEquals(TierUpgrade.Result.SAME_TIER, TierUpgrade.check(state, Tier.T2));
        assertEquals(TierUpgrade.Result.ALREADY_PAST, TierUpgrade.check(state, Tier.T1));
        assertEquals(TierUpgrade.Result.SKIPS_TIERS, TierUpgrade.check(state, Tier.T4));
        // The anchor family stops at T2.
        assertEquals(TierUpgrade.Result.NO_SUCH_TIER, TierUpgrade.check(state, Tier.T3));
    }
}
