/*
 * Builds a water column at x 3000, z 3000 from y 40 to 69. The player's eyes are placed just above
 * y 52 inside it, and the depth gauge is used from the main hand. The last chat message must be
 * the gauge's translation, with 18.0 m as the depth and 12.0 m as the water below. In finally, the
 * hand is emptied, the player is moved back and every water block is removed.
 */
package com.melnevex.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The depth gauge in a pond placed in the launcher's world: the level's chunks give the water's surface. */
class DepthGaugeLaunchTest {

    @Test
    void aGauge18MetresUnderAPlacedPondReads18Metres() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        Vec3 start = player.position();
        BlockPos column = new BlockPos(3000, 0, 3000);
        // Thirty water blocks whose top face is at y 70 and bottom face at y 40.
        for (int y = 40; y < 70; y++) level.setBlockAndUpdate(column.atY(y), Blocks.WATER.defaultBlockState());
        try {
            // The eyes end at y 52.1, inside block 52: 70 − 52 gives the 18 m of depth and 52 − 40
            // gives the 12 m of water below.
            player.setPos(3000.5, 52 - player.getEyeHeight() + 0.1, 3000.5);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EnvironmentContent.DEPTH_GAUGE.get()));
            // Clears earlier messages, so the last message read afterwards is the gauge's reply.
            player.drainMessages();
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            TranslatableContents said = (TranslatableContents) player.drainMessages().getLast().getContents();
            assertEquals("message.melnevex_environment.depth_gauge", said.getKey());
            // The first argument is the depth and the fourth is the water below, both as formatted
            // text.
            assertEquals("18.0 m", said.getArgs()[0], "depth");
            assertEquals("12.0 m", said.getArgs()[3], "water below");
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setPos(start.x, start.y, start.z);
            for (int y = 40; y < 70; y++) level.removeBlock(column.atY(y), false);
        }
    }
}
