/*
 * Checks the kettle from a fresh launch. Two registered game tests run first, each at its own
 * origin, then three receipts are brewed by hand in gardens 10 blocks apart. Each brew rings a
 * cauldron with poppies and sets a campfire under it. It then adds a base and two herbs, ticks
 * through the steep and draws a cup with a glass bottle. Game time is saved first and restored in
 * finally, because the last brew sets the clock to night.
 */
package com.melnevex.magic.school.witchery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.GameTestRun;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The kettle, from the launcher's start: its game tests, and the receipts the shipped virtues make. */
class KettleBrewsLaunchTest {

    @Test
    void everyReceiptBrewsInAKettleOverALitCampfire() {
        Launcher launcher = Launcher.start(false);
        // The game tests and the hand-built helper below use origins 20 blocks apart on x: 5600,
        // 5620 and 5640.
        GameTestRun.run(launcher, "melnevex_magic:witchery_kettle_brews_a_remedy_that_ends_its_condition", new BlockPos(5600, 100, 5000));
        GameTestRun.run(launcher, "melnevex_magic:witchery_unknown_mix_goes_murky", new BlockPos(5620, 100, 5000));

        ServerLevel level = launcher.server().overworld();
        GameTestHelper helper = new GameTestHelper(level, new BlockPos(5640, 100, 5000));
        ServerPlayer witch = WitcheryGameTests.player(helper);
        long time = level.getGameTime();
        try {
            // The cauldrons stand at x 0, 10 and 20 from the helper's origin, and each garden
            // reaches 4 blocks to either side. Neighbouring gardens therefore do not meet, since 0
            // + 4 is less than 10 - 4.
            brew(helper, witch, new BlockPos(0, 1, 0), Items.MILK_BUCKET, Items.RED_MUSHROOM, Items.POPPY, WitcheryContent.HEARTH_DRAUGHT);
            brew(helper, witch, new BlockPos(10, 1, 0), Items.WATER_BUCKET, Items.OXEYE_DAISY, WitcheryContent.BITTERBARK.get(),
                    WitcheryContent.UNHEXING_DRAUGHT);
            // Moonsight steeps only at night.
            helper.setTime(18000);
            brew(helper, witch, new BlockPos(20, 1, 0), Items.WATER_BUCKET, Items.DANDELION, Items.DANDELION, WitcheryContent.MOONSIGHT);
        } finally {
            helper.setTime(time);
            WitcheryGameTests.leave(helper, witch);
        }
    }

    /** A cauldron over a lit campfire in a garden, used with a base in hand, then with two herbs; steeped, a cup is drawn. */
    private static void brew(GameTestHelper helper, ServerPlayer witch, BlockPos at, Item base, Item first, Item second,
                             Supplier<? extends Item> made) {
        // The 9 by 9 square skips only its centre, so each cauldron is ringed by 80 poppies on its
        // own layer.
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                if (x != 0 || z != 0) helper.setBlock(at.offset(x, 0, z), Blocks.POPPY);
            }
        }
        // The campfire goes in before the cauldron, one block below it, so the cauldron is placed
        // over a fire already there.
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, Blocks.CAULDRON);
        witch.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(base));
        // The base is used first, then each herb in turn, each with a fresh single stack in the
        // main hand.
        helper.useBlock(at, witch);
        for (Item herb : List.of(first, second)) {
            witch.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(herb));
            helper.useBlock(at, witch);
        }
        KettleBlockEntity kettle = helper.getBlockEntity(at, KettleBlockEntity.class);
        // The tick count is twenty times steepNeeded(); a steep of 3 would run 60 ticks before the
        // phase is checked.
        Launcher.start(false).tick(20 * kettle.steepNeeded());
        assertEquals(KettleBlockEntity.Phase.READY, kettle.phase(), "the brew did not settle into " + made.get());

        // A glass bottle used on the settled kettle must leave exactly one of the expected item in
        // the witch's inventory.
        witch.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLASS_BOTTLE));
        helper.useBlock(at, witch);
        assertEquals(1, witch.getInventory().countItem(made.get()), "no cup of " + made.get() + " was drawn");
    }
}
