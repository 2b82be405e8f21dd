package com.melnevex.tech.travel.rope;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Rope by the metre: the rope items registered at the start, counted and taken from the launcher's player. */
class RopeRulesLaunchTest {

    @Test
    void ropeIsTakenLooseFirstThenFromACoilWithTheRestHandedBack() {
        Launcher launcher = Launcher.start(false);
        assertTrue(launcher.instances("melnevex_tech").stream().anyMatch(RopeContent.class::isInstance),
                "the launcher did not construct the rope content");
        ServerPlayer player = launcher.player();
        // Cleared first, so other rope in the inventory cannot skew the count.
        player.getInventory().clearContent();
        player.getInventory().add(new ItemStack(RopeContent.ROPE_COIL.get(), 2));
        player.getInventory().add(new ItemStack(RopeContent.ROPE_ITEM.get(), 6));
        // Two coils of 32 plus 6 loose make 70.
        assertEquals(70, RopeRules.carried(player));

        assertTrue(RopeRules.take(player, 40));
        // 6 loose, then one coil of 32, then 2 of the second coil: 30 m of it comes back loose.
        assertEquals(30, RopeRules.carried(player));
        // 31 is one more than the player has, and the refusal takes nothing.
        assertFalse(RopeRules.take(player, 31), "took more rope than the player carries");
        assertEquals(30, RopeRules.carried(player));
        player.getInventory().clearContent();
    }

    @Test
    void ropeDropsInStacksOfAtMostSixtyFour() {
        // 130 splits as 64 + 64 + 2, and zero gives no stacks at all.
        assertArrayEquals(new int[] {64, 64, 2}, RopeRules.stacks(130, 64));
        assertArrayEquals(new int[0], RopeRules.stacks(0, 64));
    }
}
