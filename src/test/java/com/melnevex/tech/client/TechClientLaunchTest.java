/*
 * Starts the game with a client and checks the tech content's client side. The first test requires
 * a screen registered through RegisterMenuScreensEvent for each listed menu type, and an "ore"
 * topic in the guide. The second test places a tier-3 crusher and has the player use it. It then
 * compares the server's menu with the separate menu the client built, draws the client screen into
 * a GuiGraphicsExtractor and looks for the power text. Its finally block closes the menu and the
 * screen and removes the block, so later tests on the same launcher start without them.
 */
package com.melnevex.tech.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineMenu;
import com.melnevex.tech.machine.ore.client.OreMachineScreen;
import com.melnevex.tech.machine.steel.SteelContent;
import com.melnevex.tech.pressure.PressureContent;
import com.melnevex.tech.travel.waterlift.BalanceContent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.junit.jupiter.api.Test;

/** With --client the tech screens are registered for their menus, the guide has its topics, and a used ore machine's screen opens and draws. */
class TechClientLaunchTest {

    @Test
    void theMachineScreensAreRegisteredAndTheGuideHasTheOreTopic() {
        // Passing true starts the client as well; without it there would be no screen registry or
        // client player to check.
        Launcher launcher = Launcher.start(true);
        for (MenuType<?> menu : List.of(PressureContent.GAS_MACHINE_MENU.get(), PressureContent.CONTROLLER_MENU.get(),
                OreContent.MACHINE_MENU.get(), SteelContent.HEARTH_MENU.get(), BalanceContent.MENU.get())) {
            assertTrue(RegisterMenuScreensEvent.screen(menu) != null, menu + " has no screen");
        }
        // The topic is looked up with a fresh Topic built from its namespace and name, so the
        // check relies on Topic's equals.
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_tech", "ore")), "no ore guide topic");
    }

    @Test
    void usingAMachineOpensItsMenuAndTheClientItsScreenWhichDraws() {
        Launcher launcher = Launcher.start(true);
        var player = launcher.player();
        BlockPos at = new BlockPos(184, 80, 180);
        // Only the T3 block of the crusher family is placed; orElseThrow fails the test if that
        // family has no T3 block.
        player.level().setBlockAndUpdate(at, OreContent.family(OreMachine.CRUSHER).block(Tier.T3).orElseThrow().get().defaultBlockState());
        try {
            PlayerUse.onTop(player, at);
            OreMachineMenu served = assertInstanceOf(OreMachineMenu.class, player.containerMenu);
            // The client made its own menu from what the server sent, and shows it in the machine's screen.
            OreMachineScreen screen = assertInstanceOf(OreMachineScreen.class, Minecraft.getInstance().screen);
            OreMachineMenu shown = assertInstanceOf(OreMachineMenu.class, Minecraft.getInstance().player.containerMenu);
            // Two distinct menus with the same tier show that the tier crossed from server to
            // client, not that one object was shared.
            assertNotSame(served, shown);
            assertEquals(served.tier(), shown.tier());
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
            screen.extractRenderState(g, 0, 0, 0f);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            // The expected text is the client menu's watts formatted by UiUnits.watts, so a pane
            // that formats power any other way fails.
            assertTrue(drawn.contains(UiUnits.watts(shown.watts()).getString()), "no power pane in " + drawn);
        } finally {
            player.closeContainer();
            Minecraft.getInstance().setScreen(null);
            player.level().removeBlock(at, false);
        }
    }
}
