package com.melnevex.portals.soundrelay;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the far sound payload, the one packet the mod sends that the
 * vanilla connection does not carry.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PortalSoundNetwork {

    /**
     * Both sides must register the same version string; a client with a different one is refused
     * the payload channel.
     */
    public static final String VERSION = "1";

    private PortalSoundNetwork() {
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is bound to VERSION, so changing it breaks compatibility with clients
        // still on the old value.
        PayloadRegistrar registrar = event.registrar(VERSION);

        // Server to client only; the client plays it where the payload says.
        registrar.playToClient(PortalSoundPayload.TYPE, PortalSoundPayload.STREAM_CODEC);
    }
}
