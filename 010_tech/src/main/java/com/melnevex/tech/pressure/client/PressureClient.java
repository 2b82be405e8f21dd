/*
 * Client-only entry point for melnevex_tech that, when the menu screen registration event fires,
 * binds the gas machine and hull controller menus to their screens; pressure screenshots register
 * only while ScreenCapture is enabled.
 */
package com.melnevex.tech.pressure.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.tech.pressure.PressureContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class PressureClient {

    public PressureClient(IEventBus bus) {
        bus.addListener(PressureClient::screens);
        if (ScreenCapture.ENABLED) {
            PressureShots.registerAll();
        }
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(PressureContent.GAS_MACHINE_MENU.get(), GasMachineScreen::new);
        event.register(PressureContent.CONTROLLER_MENU.get(), HullControllerScreen::new);
    }
}
