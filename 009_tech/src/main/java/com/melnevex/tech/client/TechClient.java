/*
 * Registers the client side of the tech machines that no other client entry handles: screens for
 * their menus, a block entity renderer for the coal metal former, and the in-game documentation.
 * The constructor adds two listeners to the mod event bus and registers the documentation straight
 * away rather than on an event. The screen listener binds each menu type to the screen constructor
 * that opens it. One screen class can serve several menus: the item controller screen opens both
 * controller menus, and the terminal screen opens both the console menu and the research lab menu.
 */
package com.melnevex.tech.client;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.client.SmallElectronicsLabScreen;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.logistics.client.AssemblerScreen;
import com.melnevex.tech.logistics.client.FluidTankScreen;
import com.melnevex.tech.logistics.client.ItemControllerScreen;
import com.melnevex.tech.logistics.client.ItemTankScreen;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.machine.furnace.client.ElectricFurnaceScreen;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.client.DimensionCreatorScreen;
import com.melnevex.tech.reality.client.GatewayScreen;
import com.melnevex.tech.reality.client.MatterPrinterScreen;
import com.melnevex.tech.reality.client.ZoneProjectorScreen;
import com.melnevex.tech.research.ResearchContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client wiring for the tech machines no other client entry covers: the screens of the electric
 * furnace, the logistics blocks, the electronics lab and the reality machines, the terminal screen on the console's and
 * the research lab's menus, and the coal metal former's port renderer.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class TechClient {

    /**
     * NeoForge passes the mod's own event bus to a client-only mod constructor; both listeners
     * must be added here, before the registration events fire, or they never run.
     */
    public TechClient(IEventBus bus) {
        bus.addListener(TechClient::screens);
        bus.addListener(TechClient::renderers);
        TechDocumentation.register();
    }

    /**
     * Each menu type gets one screen factory; the deferred holders can be read with get() here
     * because menu types are registered before this event fires.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        event.register(FactoryContent.FURNACE_MENU.get(), ElectricFurnaceScreen::new);
        event.register(LogisticsContent.TANK_MENU.get(), ItemTankScreen::new);
        event.register(LogisticsContent.FLUID_TANK_MENU.get(), FluidTankScreen::new);
        event.register(LogisticsContent.CONTROLLER_MENU.get(), ItemControllerScreen::new);
        // The fluid controller menu also opens in the item controller screen, so that screen has
        // to cope with either menu.
        event.register(LogisticsContent.FLUID_CONTROLLER_MENU.get(), ItemControllerScreen::new);
        event.register(LogisticsContent.ASSEMBLER_MENU.get(), AssemblerScreen::new);
        event.register(ElectronicsContent.LAB_MENU.get(), SmallElectronicsLabScreen::new);
        event.register(RackContent.CONSOLE_MENU.get(), TerminalScreen::new);
        // The research lab menu shares the terminal screen, so any change to that screen reaches
        // the lab too.
        event.register(ResearchContent.LAB_MENU.get(), TerminalScreen::new);
        event.register(RealityContent.GATEWAY_MENU.get(), GatewayScreen::new);
        event.register(RealityContent.CREATOR_MENU.get(), DimensionCreatorScreen::new);
        event.register(RealityContent.PRINTER_MENU.get(), MatterPrinterScreen::new);
        event.register(RealityContent.PROJECTOR_MENU.get(), ZoneProjectorScreen::new);
    }

    /**
     * Only the coal metal former's block entity gets a custom renderer; the other machines draw
     * from their block models alone.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MelneVexTech.FORMER_ENTITY.get(), CoalMetalFormerRenderer::new);
    }
}
