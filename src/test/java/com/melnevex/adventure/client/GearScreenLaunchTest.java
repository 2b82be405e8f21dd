package com.melnevex.adventure.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.core.client.help.RadialMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The radial menu's gear entry asks the server for the gear menu; the client shows it in its screen, set up and drawn. */
class GearScreenLaunchTest {

    @Test
    void theGearEntryOpensTheGearScreenWhichDrawsItsLabels() {
        Launcher launcher = Launcher.start(true);
        Minecraft mc = Minecraft.getInstance();
        try {
            // The entry is found by its id, so a renamed entry fails here with no element; its
            // open action is run with a null argument.
            RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_adventure:gear")).findFirst().orElseThrow().open().accept(null);
            // The failure message carries the launcher's problems, so a screen that never opened
            // reports why.
            GearScreen screen = assertInstanceOf(GearScreen.class, mc.screen, "no gear screen: " + launcher.problems());
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
            screen.extractRenderState(g, 0, 0, 0f);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            // The worn totals are drawn with the labels: with nothing worn, the empty message (wrapped).
            assertTrue(String.join("", drawn).contains("gui.melnevex_adventure.gear.empty"), "no worn totals in " + drawn);
        } finally {
            // Close the server's container and clear the client screen so later tests do not start
            // with the gear menu open.
            launcher.player().closeContainer();
            mc.setScreen(null);
        }
    }
}
