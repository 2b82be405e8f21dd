/*
 * Wires the client side of dreaming and whispering. The three server payloads are handed to the
 * overlay's shared static state (a dream cue or a dream end) or to the thread tuner screen. The
 * dream overlay is drawn as its own GUI layer, and the dreams help page is registered at client
 * setup.
 */
package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Client wiring for the whole dreaming arc: the book page, the vision, and the thread screen. */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class OneiroClient {
    private OneiroClient() {}

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // enqueueWork moves handling onto the client thread, where render reads the same static
        // fields that cue and end write.
        event.register(OneiroNetwork.DreamCue.TYPE,
                (p, c) -> c.enqueueWork(() -> DreamOverlay.cue(p)));
        event.register(OneiroNetwork.DreamEnd.TYPE,
                (p, c) -> c.enqueueWork(() -> DreamOverlay.end(p)));
        // Each payload builds a new screen, so its default target is worked out again from the
        // latest mind list.
        event.register(OneiroNetwork.WhisperMinds.TYPE,
                (p, c) -> c.enqueueWork(() -> WhisperScreen.open(p)));
    }

    /** Dream text draws above the vanilla sleep overlay. */
    @SubscribeEvent
    static void layers(RegisterGuiLayersEvent event) {
        // Placing the layer just above the sleep overlay lets render reuse the sleep timer's fade
        // as its own.
        event.registerAbove(VanillaGuiLayers.SLEEP_OVERLAY,
                Identifier.fromNamespaceAndPath("melnevex_magic", "dream"),
                DreamOverlay::render);
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        Documentation.register("melnevex_magic", "dreams");
    }
}
