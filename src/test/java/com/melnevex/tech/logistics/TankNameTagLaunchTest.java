/*
 * Starts the game and places a tier-one item tank 3 blocks east and 5 blocks north of the
 * launcher's player. It then drives PlayerUse.onTop with different items in hand. Sneaking with a
 * named tag stores the name and reports it; sneaking with an unnamed tag clears the name. Standing
 * with the named tag gets the tank's own offline reply and leaves no name. The said helper drains
 * chat after each use, so every check sees only that use's messages. A finally block restores the
 * player and removes the tank.
 */
package com.melnevex.tech.logistics;

import com.melnevex.PlayerUse;
import com.melnevex.tech.computer.bus.NetworkNames;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A name tag used on a placed item tank through the player's game mode: sneaking names the tank (or clears its name), standing leaves the click to the tank. */
class TankNameTagLaunchTest {

    /**
     * Draining also empties the queue, so each call returns only the messages sent since the
     * previous call.
     */
    private static List<String> said(ServerPlayer player) {
        return player.drainMessages().stream().map(Component::getString).toList();
    }

    @Test
    void aSneakingPlayersNameTagNamesTheTankAndAStandingOneGetsTheTanksOwnUse() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        ServerLevel level = player.level();
        BlockPos pos = BlockPos.containing(player.getX() + 3, player.getY(), player.getZ() - 5);
        level.setBlock(pos, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("desk"));
        try {
            // Clears any messages left from startup before the first use.
            player.drainMessages();
            player.setShiftKeyDown(true);
            player.setItemInHand(InteractionHand.MAIN_HAND, tag);
            // Sneaking with a tag named "desk" stores that name for the position and sends the
            // name.set message with it.
            PlayerUse.onTop(player, pos);
            assertEquals("desk", NetworkNames.get(level, pos));
            assertEquals(List.of("message.melnevex_tech.name.set [desk]"), said(player));

            // A fresh name tag has no custom name, and using it while still sneaking clears the
            // stored name.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG));
            PlayerUse.onTop(player, pos);
            assertNull(NetworkNames.get(level, pos), "a tag with no name left the name");
            assertEquals(List.of("message.melnevex_tech.name.cleared"), said(player));

            // Standing with the named tag, the click goes to the tank, which answers that it is
            // offline because nothing powered it.
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, tag);
            PlayerUse.onTop(player, pos);
            assertEquals(List.of("message.melnevex_tech.tank.offline"), said(player));
            assertNull(NetworkNames.get(level, pos), "the standing use named the tank");
        } finally {
            // Reset in finally so the sneak state, the held item and the block do not carry into
            // later tests.
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
