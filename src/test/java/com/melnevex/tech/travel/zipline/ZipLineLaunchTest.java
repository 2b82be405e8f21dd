/*
 * Both tests drive a zip line only through the player's own use of blocks, via PlayerUse.onTop.
 * The first test strings two tier 1 anchors, rides a trolley to the lower end one tick at a time,
 * and cuts the line with a sneaking empty-handed use. It then restores the player's position and
 * clears their inventory. The second test checks that a line flatter than the anchor allows is
 * never strung.
 */
package com.melnevex.tech.travel.zipline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.travel.rope.RopeRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A zip line in the launcher's world: strung between two anchors with the player's rope, ridden down as the server ticks, cut. */
class ZipLineLaunchTest {

    /**
     * The line drops 6 blocks over a 12-block run, far steeper than the wooden anchor's grade, and
     * the first test expects this span to use 14 rope.
     */
    private static final BlockPos UPPER = new BlockPos(40, 90, 40);
    private static final BlockPos LOWER = new BlockPos(40, 84, 52);

    @Test
    void aLineIsStrungRiddenToItsLowerEndAndCut() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        Vec3 start = player.position();
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RopeContent.ROPE_ITEM.get(), 20));
        level.setBlockAndUpdate(UPPER, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get().defaultBlockState());
        level.setBlockAndUpdate(LOWER, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get().defaultBlockState());
        ZipAnchorBlockEntity upper = (ZipAnchorBlockEntity) level.getBlockEntity(UPPER);
        ZipAnchorBlockEntity lower = (ZipAnchorBlockEntity) level.getBlockEntity(LOWER);

        // The lower anchor is used first, yet the assertion below still expects the higher anchor
        // to hold the line, so the click order does not decide which end is upper.
        PlayerUse.onTop(player, LOWER);
        PlayerUse.onTop(player, UPPER);
        assertTrue(ZipLines.stillStrung(level, UPPER, LOWER), "the line was not strung");
        assertTrue(upper.upper() && !lower.upper(), "the higher anchor does not hold the line");
        assertEquals(14, upper.rope(), "the line took the wrong length of rope");
        // The player started with 20 rope and the line took 14, which leaves 6.
        assertEquals(6, RopeRules.carried(player));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZipContent.TROLLEY_ITEM.get()));
        PlayerUse.onTop(player, UPPER);
        assertTrue(player.getVehicle() instanceof ZipTrolley, "the player is not on a trolley");
        ZipTrolley trolley = (ZipTrolley) player.getVehicle();
        double last = trolley.along();
        // The loop is capped at 400 single ticks so a stuck trolley fails the test instead of
        // hanging. Each tick, the current position is compared with the one before to catch any
        // slide back up the line.
        for (int tick = 0; tick < 400 && !trolley.arrived(); tick++) {
            launcher.tick(1);
            assertTrue(trolley.along() >= last, "the trolley ran back up the line");
            last = trolley.along();
        }
        assertTrue(trolley.arrived(), "the trolley stopped " + trolley.along() + " blocks along");
        // On arrival the trolley must stand at its end point to within 1e-6 blocks.
        assertEquals(trolley.end(), trolley.along(), 1e-6);
        // After arriving, the trolley gets SET_DOWN_TICKS more ticks to drop its rider and remove
        // itself.
        launcher.tick(ZipTrolley.SET_DOWN_TICKS);
        assertFalse(player.isPassenger() || trolley.isAlive(), "the trolley did not set its rider down");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Sneaking is released straight after the cut so the flag does not stay on the player.
        player.setShiftKeyDown(true);
        PlayerUse.onTop(player, UPPER);
        player.setShiftKeyDown(false);
        assertFalse(upper.linked() || lower.linked(), "the cut line still holds");
        player.setPos(start);
        player.getInventory().clearContent();
    }

    @Test
    void aLineTooFlatForItsAnchorsIsRefused() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        // The player holds 64 rope, more than the 40-block span should need, so a refusal comes
        // from the grade and not from a rope shortage.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RopeContent.ROPE_ITEM.get(), 64));
        BlockPos a = new BlockPos(60, 90, 60);
        BlockPos b = new BlockPos(60, 89, 100);
        level.setBlockAndUpdate(a, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get().defaultBlockState());
        level.setBlockAndUpdate(b, ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get().defaultBlockState());
        PlayerUse.onTop(player, a);
        PlayerUse.onTop(player, b);
        // One block of drop over forty is 2.5 %, under the wooden anchor's 3 %.
        assertFalse(ZipLines.stillStrung(level, a, b), "a line flatter than its anchor's grade was strung");
        player.getInventory().clearContent();
    }
}
