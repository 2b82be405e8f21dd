package com.melnevex.tech.machine.ore.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.steel.SteelContent;
import com.melnevex.tech.machine.steel.client.BlastFurnaceScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client entry for ore processing: the ore machine and blast furnace screens, and their capture
 * shots when screen capture is enabled.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class OreClient {

    public OreClient(IEventBus bus) {
        bus.addListener(OreClient::screens);
        // Capture shots are registered only when capture is on; the screens are always registered.
        if (ScreenCapture.ENABLED) {
            OreShots.registerAll();
        }
    }

    /**
     * This listener runs on the mod bus. It also registers the blast furnace screen, which lives
     * in the steel package.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        // One screen class serves the menu of every ore machine at every tier.
        event.register(OreContent.MACHINE_MENU.get(), OreMachineScreen::new);
        event.register(SteelContent.HEARTH_MENU.get(), BlastFurnaceScreen::new);
    }
}
