/*
 * Builds a pulley with a counterweight to the east and a released brake to the west, then hangs a
 * bell car from the pulley head. After 100 ticks the car must sit more than 5 blocks below its
 * hang height. Four counterweight slots are then filled with 64 iron ingots each. Within 600 ticks
 * that weight must draw the car back to exactly the pulley's hands height, after which the car is
 * discarded.
 */
package com.melnevex.tech.travel.lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A lift from the launcher's start: a bell hung at a pulley runs down when its brake is let off, and a heavier counterweight winds it back up. */
class LiftCounterweightLaunchTest {

    @Test
    void aReleasedCarRunsDownAndAHeavierCounterweightPullsItBackToThePulley() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(220, 90, 40);
        level.setBlockAndUpdate(at, LiftContent.PULLEY.get().defaultBlockState());
        level.setBlockAndUpdate(at.east(), LiftContent.COUNTERWEIGHT.get().defaultBlockState());
        // The brake is placed already released, so nothing holds the car once it is hung.
        level.setBlockAndUpdate(at.west(), LiftContent.BRAKE.get().defaultBlockState().setValue(LiftContent.Brake.RELEASED, true));
        LiftHeadBlockEntity head = (LiftHeadBlockEntity) level.getBlockEntity(at);
        // hang is expected to give null here, and car() then returns the car it hung.
        assertNull(head.hang(level, LiftKind.BELL));
        LiftCar car = head.car();
        // The hands height for the bell kind is where the car starts and must end up again.
        double top = head.handsY(LiftKind.BELL);

        launcher.tick(100);
        assertTrue(car.getY() < top - 5, "the released car hung at " + car.getY());

        CounterweightBlockEntity weight = (CounterweightBlockEntity) level.getBlockEntity(at.east());
        // Four full stacks of ingots make the counterweight heavy enough to outweigh the bell car.
        for (int slot = 0; slot < 4; slot++) weight.items().setItem(slot, new ItemStack(Items.IRON_INGOT, 64));
        launcher.tick(600);
        // The car must stop exactly at the pulley's hands height, to within 1e-6, not just near
        // it.
        assertEquals(top, car.getY(), 1e-6, "the counterweight did not bring the car back to the pulley");
        // The car is an entity left in the level, so it is removed at the end of the test.
        car.discard();
    }
}
