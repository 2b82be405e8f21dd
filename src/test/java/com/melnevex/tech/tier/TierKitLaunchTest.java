/*
 * Three tests of TierUpgrade with kit items from TierContent. A T1 zipline anchor takes a T2 kit,
 * reports upgraded, reads as T2, and the one-item kit stack is emptied. A T1 electric furnace
 * holding 5 sticks in slot 0 becomes a T2 furnace that keeps the sticks and has 4 slots.
 * TierUpgrade.check on a T2 anchor gives a distinct result for each refused kit tier: the same
 * tier, a lower tier, a skip of tiers, and a tier the anchor family lacks.
 */
package com.melnevex.tech.tier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.travel.zipline.ZipContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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

        // No player is passed and the face is UP; the result is put into the failure message so a
        // refusal shows why.
        TierUpgrade.Outcome outcome = TierUpgrade.apply(level, at, null, Direction.UP, kit);
        assertTrue(outcome.upgraded(), "the kit did not upgrade: " + outcome.result());
        assertEquals(Tier.T2, TierUpgrade.tierAt(level, at));
        assertTrue(kit.isEmpty(), "the kit was not used up");
    }

    @Test
    void anUpgradedFurnaceKeepsWhatItHeld() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(28, 90, 20);
        level.setBlockAndUpdate(at, FactoryContent.FURNACES.block(Tier.T1).orElseThrow().get().defaultBlockState());
        ((ElectricFurnaceBlockEntity) level.getBlockEntity(at)).slots().setStack(0, new ItemStack(Items.STICK, 5));

        assertTrue(TierUpgrade.apply(level, at, null, Direction.UP, new ItemStack(TierContent.kit(Tier.T2).orElseThrow().get())).upgraded());
        // The block entity is looked up again after the upgrade rather than reusing the one filled
        // before it.
        ElectricFurnaceBlockEntity upgraded = (ElectricFurnaceBlockEntity) level.getBlockEntity(at);
        assertEquals(Tier.T2, upgraded.tier().tier());
        assertEquals(5, upgraded.slots().stack(0).getCount(), "the sticks were lost in the upgrade");
        // Four slots is the T2 furnace's count, so the slot layout follows the new tier while the
        // stack in slot 0 carries over.
        assertEquals(4, upgraded.slots().size(), "the upgraded furnace kept its old tier's lanes");
        level.removeBlock(at, false);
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
        // T4 is also outside the anchor family, yet it reports SKIPS_TIERS, so the skip is judged
        // before whether the tier exists; only T3, one step up, reaches NO_SUCH_TIER.
        assertEquals(TierUpgrade.Result.SKIPS_TIERS, TierUpgrade.check(state, Tier.T4));
        // The anchor family stops at T2.
        assertEquals(TierUpgrade.Result.NO_SUCH_TIER, TierUpgrade.check(state, Tier.T3));
    }
}
