/*
 * Puts a stack of two research lab items in the launcher player's main hand and uses it on the top
 * of a stone block through PlayerUse.onTop. The use must consume the action, put a
 * ResearchLabBlockEntity above the stone whose owner is the player's UUID, and leave one item in
 * the stack. The finally block empties the hand and removes both blocks whether or not the
 * assertions pass.
 */
package com.melnevex.tech.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A research lab the player places, from the launcher's start. */
class ResearchLabPlacingLaunchTest {

    @Test
    void aLabPlacedOnTopOfStoneByThePlayerIsItsOwners() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos stone = new BlockPos(164, 70, 160);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // A stack of two, so a count of one afterwards shows exactly one lab was spent rather than
        // the whole stack.
        ItemStack labs = new ItemStack(ResearchContent.RESEARCH_LAB_ITEM.get(), 2);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, labs);
            assertTrue(PlayerUse.onTop(player, stone).consumesAction());
            assertTrue(level.getBlockEntity(stone.above()) instanceof ResearchLabBlockEntity, "no lab on top of the stone");
            assertEquals(player.getUUID(), ((ResearchLabBlockEntity) level.getBlockEntity(stone.above())).owner(), "the placed lab has no owner");
            assertEquals(1, labs.getCount());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The lab above is removed before the stone it was placed on.
            level.removeBlock(stone.above(), false);
            level.removeBlock(stone, false);
        }
    }
}
