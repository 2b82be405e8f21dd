/*
 * Registers the terminal screen on the client only: the constructor subscribes to
 * `RegisterMenuScreensEvent` on the mod bus, and the handler maps the terminal menu type to a
 * factory that builds a `TerminalScreen` from each menu, inventory and title.
 */
package com.melnevex.tech.computer.client;

import com.melnevex.tech.computer.ComputerContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only wiring for the computer content.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class ComputerClient {
    public ComputerClient(IEventBus bus) {
        bus.addListener(ComputerClient::screens);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(ComputerContent.TERMINAL_MENU.get(),
                (menu, inventory, title) ->
                        new TerminalScreen(menu, inventory, title));
    }
}
