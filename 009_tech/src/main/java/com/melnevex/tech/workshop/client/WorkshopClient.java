/*
 * Client-side mod entry that connects the workshop menu type to MachineWorkshopScreen.
 */
package com.melnevex.tech.workshop.client;

import com.melnevex.tech.MelneVexTech;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class WorkshopClient {
    public WorkshopClient(IEventBus modBus) {
        modBus.addListener(this::registerScreens);
    }

    private void registerScreens(RegisterMenuScreensEvent event) {
        // A new screen is built from the menu, inventory and title each time a menu of this type
        // opens.
        event.register(MelneVexTech.WORKSHOP_MENU.get(),
                (menu, inventory, title) -> new MachineWorkshopScreen(menu, inventory, title));
    }
}
