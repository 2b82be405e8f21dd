/*
 * Tunes a dowsing rod without touching a block. Raw tin sits in the off hand while the rod in the
 * main hand is used, and the rod's target must then carry the same ore tag as TIN. The stacks the
 * player held before are saved first and put back in finally.
 */
package com.melnevex.core.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The dowsing rod, from the launcher's start, tuned by what the other hand holds. */
class DowsingRodOffHandLaunchTest {

    @Test
    void rawTinInTheOffHandTunesTheRodToTin() {
        ServerPlayer player = Launcher.start(false).player();
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // The rod starts with no target, so any target read afterwards comes from this use.
        ItemStack rod = new ItemStack(CoreMaterials.DOWSING_ROD.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get()));
        try {
            // A plain item use with no block aimed at, so the only tin the rod can see is the
            // off-hand stack.
            player.gameMode.useItem(player, player.level(), rod, InteractionHand.MAIN_HAND);
            DowsingTarget target = rod.get(CoreMaterials.DOWSING_TARGET.get());
            // A null component means the use left the rod untuned.
            assertNotNull(target, "raw tin tuned the rod to nothing");
            assertEquals(CoreMaterials.TIN.ores(), target.ores());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, main);
            player.setItemInHand(InteractionHand.OFF_HAND, off);
        }
    }
}
