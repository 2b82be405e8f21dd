/*
 * Places a rune desk at a fixed position and has the player use it. The client's current screen
 * must then be a RuneDeskScreen with a child widget whose message is the inscribe key. The finally
 * block closes the container, clears the screen and removes the desk.
 */
package com.melnevex.magic.client.desk;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.magic.MagicContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Using a placed rune desk opens its menu on the server and, on the client, its screen, set up with its buttons. */
class RuneDeskOpenLaunchTest {

    @Test
    void usingTheDeskShowsItsScreenWithTheInscribeButton() {
        var player = Launcher.start(true).player();
        BlockPos at = new BlockPos(-190, 80, 190);
        player.level().setBlockAndUpdate(at, MagicContent.RUNE_DESK.get().defaultBlockState());
        try {
            PlayerUse.onTop(player, at);
            RuneDeskScreen desk = assertInstanceOf(RuneDeskScreen.class, Minecraft.getInstance().screen);
            assertTrue(desk.children().stream().anyMatch(w -> w instanceof AbstractWidget b
                    && b.getMessage().getString().equals("gui.melnevex_magic.desk.inscribe")), "no Inscribe button in " + desk.children());
        } finally {
            // The container is closed and the screen cleared before the block is removed, so the
            // next test does not start with this desk's screen open.
            player.closeContainer();
            Minecraft.getInstance().setScreen(null);
            player.level().removeBlock(at, false);
        }
    }
}
