/*
 * Places a terminal at a fixed spot and powers it for up to 60 ticks until its kernel runs. The
 * player then uses the terminal, and five more powered ticks follow. The client's screen must be a
 * TerminalScreen, and the client menu's DesktopModel must be RUNNING with the kernel's app names
 * in order; the screen is then drawn once. finally closes the menu and screen and removes the
 * terminal.
 */
package com.melnevex.tech.computer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melnevex.PlayerUse;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A running terminal, used by the player: its screen opens on the client and shows the desktop the server syncs to it. */
class TerminalScreenLaunchTest {

    @Test
    void theOpenTerminalScreenShowsTheDesktopTheServerSyncs() {
        Launcher launcher = Launcher.start(true);
        var player = launcher.player();
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(-180, 80, -180);
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        Minecraft mc = Minecraft.getInstance();
        try {
            // The boot loop asserts nothing; a kernel that never runs shows up later as a failed
            // RUNNING check on the desktop, with the launcher's problems as the message.
            for (int i = 0; i < 60 && terminal.kernel().state() != Kernel.State.RUNNING; i++) {
                terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
                launcher.tick(1);
            }
            PlayerUse.onTop(player, pos);
            // These extra powered ticks give the server's sync frames time to reach the client
            // menu before it is checked.
            for (int i = 0; i < 5; i++) {
                terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
                launcher.tick(1);
            }
            TerminalScreen screen = assertInstanceOf(TerminalScreen.class, mc.screen);
            DesktopModel desktop = assertInstanceOf(TerminalMenu.class, mc.player.containerMenu).desktop;
            assertEquals(DesktopModel.RUNNING, desktop.state, launcher.problems().toString());
            assertEquals(terminal.kernel().apps().stream().map(Kernel.App::name).toList(), desktop.apps.stream().map(DesktopModel.App::name).toList());
            // Nothing is asserted about the drawing itself, so this step fails only if drawing
            // throws.
            screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), 0, 0, 0f);
        } finally {
            player.closeContainer();
            mc.setScreen(null);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
