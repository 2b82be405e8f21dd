package com.melnevex.magic.school.eldritch.client;

import com.melnevex.magic.school.eldritch.EldritchNetwork;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client side of the narrator: the handler for the readout payload and the GUI layer that
 * draws it.
 */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class EldritchClient {

    private EldritchClient() {
    }

    /** The server's readouts land on the client thread. */

    @SubscribeEvent
    static void payloads(final RegisterClientPayloadHandlersEvent event) {
        // Handlers run on the network thread, so the overlay's static state is only written from
        // enqueued work on the client thread, where render reads it.
        event.register(EldritchNetwork.Readout.TYPE,
                (payload, context) -> context.enqueueWork(() -> GlimpseOverlay.show(payload)));
    }

    /** Drawn above the chat. */

    @SubscribeEvent
    static void layers(final RegisterGuiLayersEvent event) {
        // Keyed by its own identifier, so it must stay unique among registered layers; registering
        // above chat keeps the panel over chat messages.
        event.registerAbove(
                VanillaGuiLayers.CHAT, Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse"),
                GlimpseOverlay::render);
    }

    /** A fresh session should not inherit the last world's whispering. */

    @SubscribeEvent
    static void loggedOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, a panel still counting down could reappear in the next world, since its
        // end tick came from the old world's game time.
        GlimpseOverlay.clear();
    }
}
