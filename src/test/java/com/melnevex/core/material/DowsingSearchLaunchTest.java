/*
 * Checks the rod's periodic search through the game loop. Tin ore is placed at offset (6, 2, -4)
 * from the player, and the rod is tuned on it through PlayerUse.onTop. After one Dowsing.PERIOD of
 * ticks, the last chat message must use the rod's pulls translation key. In finally, the hand is
 * emptied and a further period is ticked before the ore block is removed.
 */
package com.melnevex.core.material;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.PlayerUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The dowsing rod held by the launcher's player searches the loaded chunks around them for its metal. */
class DowsingSearchLaunchTest {

    @Test
    void aRodTunedToTinFindsTinOrePlacedNearThePlayer() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos at = player.blockPosition().offset(6, 2, -4);
        level.setBlockAndUpdate(at, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("melnevex_core", "tin_ore")).defaultBlockState());
        ItemStack rod = new ItemStack(CoreMaterials.DOWSING_ROD.get());
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            PlayerUse.onTop(player, at);
            // Throws away the messages from tuning, so the list read after the tick holds only
            // what the search said; if the search says nothing, getLast throws
            // NoSuchElementException.
            player.drainMessages();
            // One full period gives the search at least one run.
            launcher.tick(Dowsing.PERIOD);
            // The cast fails with ClassCastException if the last message is not a translatable
            // component.
            TranslatableContents said = (TranslatableContents) player.drainMessages().getLast().getContents();
            assertEquals("item.melnevex_core.dowsing_rod.pulls", said.getKey(), "the rod found no placed ore");
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            launcher.tick(Dowsing.PERIOD);
            level.removeBlock(at, false);
        }
    }
}
