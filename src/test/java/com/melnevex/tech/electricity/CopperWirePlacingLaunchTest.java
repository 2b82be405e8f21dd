/*
 * Starts a server with Launcher.start(false) to get its overworld and a player, then has that
 * player use held stacks through PlayerUse.onTop. The first test lays copper wire on stone and
 * insulates it with rubber, checking that each stack goes down by one. The second marks a wire
 * live through ElectricityRuntime, lets ticks pass, and checks that the wire no longer hurts the
 * player. Each test clears what it placed in a finally block.
 */
package com.melnevex.tech.electricity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.core.CoreItems;
import com.melnevex.core.nature.CoreNature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Held copper wire used on a block, then rubber on the wire, by the player through its game mode, from the launcher's start. */
class CopperWirePlacingLaunchTest {

    @Test
    void wireUsedOnTopOfStoneIsLaidOnItAndRubberInsulatesIt() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos stone = new BlockPos(168, 70, 160);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // Three wires, so a count of 2 afterwards shows exactly one was used.
        ItemStack wire = new ItemStack(CoreItems.COPPER_WIRE.get(), 3);
        ItemStack rubber = new ItemStack(CoreNature.RUBBER.get(), 2);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, wire);
            // Targets the stone's top, so the wire must go into the block above while the stone
            // stays.
            PlayerUse.onTop(player, stone);
            assertTrue(level.getBlockState(stone.above()).is(ElectricityContent.COPPER_WIRE.get()), "no wire on top of the stone");
            assertTrue(level.getBlockState(stone).is(Blocks.STONE));
            assertEquals(2, wire.getCount());

            player.setItemInHand(InteractionHand.MAIN_HAND, rubber);
            // The rubber is used on the wire itself, one block above the stone.
            PlayerUse.onTop(player, stone.above());
            assertTrue(level.getBlockState(stone.above()).getValue(CopperWireBlock.INSULATED), "the rubber did not insulate the wire");
            assertEquals(1, rubber.getCount());
        } finally {
            // Emptying the hand and removing both blocks runs even when an assertion fails.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.removeBlock(stone.above(), false);
            level.removeBlock(stone, false);
        }
    }

    @Test
    void aWireBackedByLessThanOneDrainCycleGoesDead() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos wire = new BlockPos(172, 70, 160);
        try {
            // A weak network charges the least share, 50 mW for 5 ticks: less than one cycle's drain.
            ElectricityRuntime.markLive(level, wire.west(), List.of(wire), 12_000, 1);
            // Eleven ticks pass before the backup is sustained, more than the five ticks of charge
            // the comment above gives.
            launcher.tick(11);
            ElectricityRuntime.sustainWireBackup(level, List.of(wire));
            // Health is read before the shock call, so any damage would show as a change.
            float health = player.getHealth();
            ElectricityRuntime.shockIfLive(level, wire, player);
            assertEquals(health, player.getHealth(), "the drained wire still shocks");
        } finally {
            ElectricityRuntime.clearWire(level, wire);
        }
    }
}
