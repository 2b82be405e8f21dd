/*
 * Builds a two-block water column far from spawn, stands the player in it with a tank of air in
 * the chest slot, and ticks. Air supply must stay full while the tank is worn and fall without it.
 * The finally block removes the tank, returns the player to the start, removes the water and
 * refills the air.
 */
package com.melnevex.environment.dive;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A diver under water from the launcher's start: each tick's breath comes from the worn tank, and without one the air runs down. */
class EnvDiveBreathLaunchTest {

    @Test
    void aDiverBreathesFromTheTankAndHoldsTheirBreathWithoutIt() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        ServerLevel level = launcher.server().overworld();
        Vec3 start = player.position();
        // Feet and the block above are both water, so the player's head is under water.
        BlockPos feet = new BlockPos(700, 40, 700);
        level.setBlockAndUpdate(feet, Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(feet.above(), Blocks.WATER.defaultBlockState());
        player.setPos(Vec3.atBottomCenterOf(feet));
        // The tank is filled with air at 200.0.
        player.setItemSlot(EquipmentSlot.CHEST, Diving.filledTank(GasMix.AIR, 200.0));
        // Starting from full makes any drop visible.
        player.setAirSupply(player.getMaxAirSupply());
        try {
            launcher.tick(20);
            assertEquals(player.getMaxAirSupply(), player.getAirSupply(), "the diver held their breath with a full tank on");
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            launcher.tick(20);
            // Twenty ticks without the tank must cost exactly 20 air, one per tick.
            assertEquals(player.getMaxAirSupply() - 20, player.getAirSupply(), "the diver breathed water without a tank");
        } finally {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            player.setPos(start);
            level.removeBlock(feet, false);
            level.removeBlock(feet.above(), false);
            // One tick runs with the player back at the start before the air is refilled, so the
            // refill is not undone underwater.
            launcher.tick(1);
            player.setAirSupply(player.getMaxAirSupply());
        }
    }
}
