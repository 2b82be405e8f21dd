/*
 * Registers the client side of the travel machines once the mod bus calls its listeners: one
 * listener binds the balance menu type to its screen, the other binds a renderer to the zip-line
 * anchor block entity, the trolley, the diving bell and the balance car. The bell and the balance
 * car share one renderer class but get it through separate factories, one per entity type.
 */
package com.melnevex.tech.travel.client;

import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.waterlift.BalanceMenu;
import com.melnevex.tech.travel.waterlift.client.BalanceScreen;
import com.melnevex.tech.travel.zipline.ZipContent;
import com.melnevex.tech.travel.zipline.client.ZipLineRenderer;
import com.melnevex.tech.travel.zipline.client.ZipTrolleyRenderer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client setup for the travel machines: menu screens and renderers.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class TravelClient {

    public TravelClient(IEventBus modBus) {
        modBus.addListener(TravelClient::screens);
        modBus.addListener(TravelClient::renderers);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(BalanceContent.MENU.get(),
            (BalanceMenu menu, Inventory inventory, Component title) ->
                new BalanceScreen(menu, inventory, title));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The anchor is a block entity, so it goes through the block entity registry; the other
        // three are entities.
        event.registerBlockEntityRenderer(ZipContent.ANCHOR_ENTITY.get(), ZipLineRenderer::new);
        event.registerEntityRenderer(ZipContent.TROLLEY.get(), ZipTrolleyRenderer::new);
        // Each factory fixes the renderer's type parameter to its own entity class.
        event.registerEntityRenderer(BellContent.DIVING_BELL.get(), TravelCarRenderer::bell);
        event.registerEntityRenderer(BalanceContent.BALANCE_CAR.get(), TravelCarRenderer::balance);
    }
}
