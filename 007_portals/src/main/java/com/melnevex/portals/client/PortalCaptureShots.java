/*
 * Registers named whole-screen captures with ScreenCapture, each of which builds and returns a
 * screen to be captured, but only when ScreenCapture.ENABLED is set. A screen-opening listener
 * stores the most recent CreateWorldScreen in a static field and switches it to the World tab. The
 * Customize captures build their screen from that stored screen, so the Create World screen must
 * have opened first, or customize() throws. The world map captures load a rendered planet map,
 * fixed demo places and a player marker into WorldMapClient before opening WorldMapScreen.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.map.WorldMapPayloads;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.PresetEditorManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

final class PortalCaptureShots {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only by the Opening listener and never cleared, so it holds the last Create World
     * screen that was opened; customize() requires it to be non-null.
     */
    private static CreateWorldScreen created;

    private PortalCaptureShots() {
    }

    static void register() {
        // With captures disabled, neither the listener nor any capture is registered.
        if (!ScreenCapture.ENABLED) {
            return;
        }
        // The listener fires for every screen that opens, including ones opened outside these
        // captures, and each time replaces created.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            Screen shown = event.getScreen();
            if (shown instanceof CreateWorldScreen screen) {
                created = screen;
                worldTab(screen);
            }
        });
        ScreenCapture.registerWhole("planet_1_create_world", player -> {
            // The capture returns whatever screen is current after openFresh, not a value from
            // openFresh itself.
            CreateWorldScreen.openFresh(Minecraft.getInstance(), () -> {
            });
            return Minecraft.getInstance().gui.screen();
        });
        ScreenCapture.registerWhole("planet_2_customize", player -> customize());
        ScreenCapture.registerWhole("planet_3_customize_archipelago", player -> {
            Screen screen = customize();
            // If the registered editor returns another screen type, the archipelago demo is
            // skipped and the screen is returned as built.
            if (screen instanceof PlanetPresetScreen customize) {
                customize.demo(PlanetPresetScreen.Style.ARCHIPELAGO);
            }
            return screen;
        });
        ScreenCapture.registerWhole("planet_4_world_map", PortalCaptureShots::worldMap);
        ScreenCapture.registerWhole("planet_5_world_map_mark", player -> {
            WorldMapScreen screen = worldMap(player);
            screen.demoNaming("New Hoofton");
            return screen;
        });
    }

    /**
     * Puts the dialog on the World tab by selecting it on the tab bar directly, then logs whether the
     * Customize button is active for the current world type.
     */
    private static void worldTab(CreateWorldScreen screen) {
        try {
            // The private field is read by name; any reflective or runtime failure is only logged,
            // and the dialog stays on whichever tab it opened on.
            Field field = CreateWorldScreen.class.getDeclaredField("tabNavigationBar");
            field.setAccessible(true);
            Object bar = field.get(screen);
            // Selects the tab at index 1, the second tab on the bar.
            bar.getClass().getMethod("selectTab", int.class, boolean.class).invoke(bar, 1, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Capture: could not open the World tab", e);
        }
        Component customize = Component.translatable("selectWorld.customizeType");
        // Matches the widget by its translated label; nothing is logged if no child carries that
        // message.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().equals(customize)) {
                LOGGER.info("Capture: world type {}, Customize button active: {}",
                        screen.getUiState().getWorldType().describePreset().getString(), widget.active);
            }
        }
    }

    /**
     * Builds the Customize screen through the editor registered for the planet world type.
     */
    private static Screen customize() {
        if (created == null) {
            throw new IllegalStateException("the Create World screen never opened");
        }
        PresetEditor editor = PresetEditorManager.get(PlanetWorlds.WORLD_TYPE);
        if (editor == null) {
            throw new IllegalStateException("no Customize screen is registered for the planet");
        }
        // The stored Create World screen is the parent, and its current settings seed the editor.
        return editor.createEditScreen(created, created.getUiState().getSettings());
    }

    /**
     * Renders a planet map, hands it with some demo places and a player marker to the client map state,
     * and opens the world map screen centred on the arrival point.
     */
    private static WorldMapScreen worldMap(Player player) {
        // A fixed seed goes through terrainSeed, so every run renders the same planet into a 512
        // map.
        PlanetSettings settings = PlanetPresetScreen.DEFAULT.withSeed(PlanetWorlds.terrainSeed(20_260_924L, 0L));
        PlanetModel model = new PlanetModel(settings);
        PlanetMap map = PlanetMap.render(model, 512);
        // Elements 0 and 2 of the arrival point serve as x and z for every place, marker and the
        // map centre.
        int[] spawn = model.arrival();
        Identifier dimension = player.level().dimension().identifier();
        UUID me = player.getUUID();
        // A fixed UUID lets the second and third places and the marker share one owner, "Billy".
        UUID friend = UUID.fromString("00000000-0000-0000-0000-00000000cafe");
        List<WorldMapPayloads.Place> places = List.of(
                new WorldMapPayloads.Place(1, "Hoofton", spawn[0] + 90, spawn[2] - 40, me, player.getName().getString()),
                new WorldMapPayloads.Place(2, "Port Kid", spawn[0] - 300, spawn[2] + 220, friend, "Billy"),
                new WorldMapPayloads.Place(3, "Ram's Rest", spawn[0] + 700, spawn[2] + 500, friend, "Billy"));
        List<WorldMapPayloads.Marker> players = List.of(
                new WorldMapPayloads.Marker(friend, "Billy", spawn[0] - 280, spawn[2] + 240, 90.0F));
        // The map state is keyed by the player's current dimension, so the opened screen finds
        // this data.
        WorldMapClient.show(dimension, new WorldMapClient.Held(dimension, 1L, map, spawn[0], spawn[2], true),
                places, players);
        WorldMapScreen screen = new WorldMapScreen();
        screen.demoCenter(spawn[0], spawn[2]);
        return screen;
    }
}
