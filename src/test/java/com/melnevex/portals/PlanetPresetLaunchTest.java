/*
 * Opens the planet world type's Customize screen over a fresh create-world screen on a client
 * launch and presses its Done button. It then checks that the world settings hold a planet chunk
 * generator for the overworld and that the create-world screen is current again.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.PresetEditorManager;

import org.junit.jupiter.api.Test;

/** The planet world type's Customize screen with --client: Done makes the new world's overworld a planet. */
class PlanetPresetLaunchTest {

    @Test
    void doneGivesTheNewWorldAPlanetOverworld() {
        Launcher.start(true);
        PresetEditor planet = PresetEditorManager.get(PlanetWorlds.WORLD_TYPE);
        assertNotNull(planet, "no Customize screen for the planet world type");

        Minecraft mc = Minecraft.getInstance();
        CreateWorldScreen.openFresh(mc, () -> { });
        CreateWorldScreen parent = (CreateWorldScreen) mc.screen;
        // The edit screen is built from the parent's current settings and shown with setScreen, so
        // Done has a parent to return to.
        Screen customize = planet.createEditScreen(parent, parent.getUiState().getSettings());
        mc.setScreen(customize);
        // The button is matched by its message text being exactly gui.done, and orElseThrow fails
        // the test if no button has that text.
        AbstractButton done = customize.children().stream().filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(b -> b.getMessage().getString().equals("gui.done")).findFirst().orElseThrow();
        // onPress receives the Enter key event, key 257, as if the button were pressed from the
        // keyboard.
        done.onPress(new KeyEvent(257, 0, 0));

        assertInstanceOf(PlanetChunkGenerator.class, parent.getUiState().getSettings().selectedDimensions().overworld());
        assertTrue(mc.screen == parent, "Done goes back to the create-world screen");
    }
}
