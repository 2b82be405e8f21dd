/*
 * Client-side setup for the environment mod. The constructor receives the mod event bus, registers
 * documentation, subscribes two registration listeners, starts client weather and registers
 * capture shots only when screen capture is enabled. Those listeners later add a HUD layer drawn
 * above the air-level layer and a debug screen entry.
 */
package com.melnevex.environment.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.environment.client.dev.EnvironmentCaptureShots;
import com.melnevex.environment.weather.client.ClientWeather;

import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@Mod(value = "melnevex_environment", dist = Dist.CLIENT)
public final class EnvironmentClient {
    /**
     * The same identifier is passed to both the register and includeInProfile calls, so the two
     * must stay identical.
     */
    public static final Identifier DEBUG_ENTRY = Identifier.fromNamespaceAndPath("melnevex_environment", "environment");

    public EnvironmentClient(IEventBus modBus) {
        Documentation.register("melnevex_environment", "environment");
        modBus.addListener(EnvironmentClient::layers);
        modBus.addListener(EnvironmentClient::debugEntries);
        ClientWeather.init(modBus);
        if (ScreenCapture.ENABLED) EnvironmentCaptureShots.registerAll();
    }

    private static void layers(RegisterGuiLayersEvent event) {
        // One PlumbHud instance is created when this event fires, and its render method becomes
        // the layer callback.
        PlumbHud hud = new PlumbHud();
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL, Identifier.fromNamespaceAndPath("melnevex_environment", "plumb"), hud::render);
    }

    private static void debugEntries(RegisterDebugEntriesEvent event) {
        event.register(DEBUG_ENTRY, new EnvironmentDebugEntry());
        // Putting the entry in the default profile as an overlay line makes it visible without the
        // player turning it on.
        event.includeInProfile(DEBUG_ENTRY, DebugScreenProfile.DEFAULT, DebugScreenEntryStatus.IN_OVERLAY);
    }
}
