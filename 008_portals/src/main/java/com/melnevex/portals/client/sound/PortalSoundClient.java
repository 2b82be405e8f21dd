/*
 * Hooks the client side of relayed sounds into the event bus. It registers the handler that passes
 * each PortalSoundPayload to play. It also runs PortalSoundRouter after every client tick and
 * clears the router on logout. play sends a payload whose dimension has a client level through
 * that level, following the entity when it can be found and using the payload's coordinates
 * otherwise. Any other dimension goes to PortalSoundRouter.playPositional.
 */
package com.melnevex.portals.client.sound;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalWorldRuntime;
import com.melnevex.portals.soundrelay.PortalSoundPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class PortalSoundClient {
    private PortalSoundClient() {}

    @SubscribeEvent
    static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(PortalSoundPayload.TYPE, (payload, context) -> play(payload));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        PortalSoundRouter.tick(Minecraft.getInstance().getSoundManager());
    }

    @SubscribeEvent
    static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PortalSoundRouter.clear();
    }

    static void play(PortalSoundPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Payloads that arrive before a player and level exist, or that fail withinLimits, are
        // dropped without a sound.
        if (mc.player == null || mc.level == null || !payload.withinLimits()) {
            return;
        }

        ClientLevel level = levelOf(mc, payload.dimension());
        if (level == null) {
            // No client level for that dimension: play it at its coordinates.
            PortalSoundRouter.playPositional(payload.dimension(),
                    payload.x(), payload.y(), payload.z(),
                    payload.sound().value(), payload.source(),
                    payload.volume(), payload.pitch(), payload.seed());
            return;
        }
        // An id of -1 means no entity. An id the level can't find also falls back to the
        // coordinates below.
        Entity entity = payload.entityId() == -1 ? null : level.getEntity(payload.entityId());
        if (entity != null) {
            // Follows the entity as it moves.
            level.playSeededSound(mc.player, entity, payload.sound(), payload.source(),
                    payload.volume(), payload.pitch(), payload.seed());
        } else {
            level.playSeededSound(mc.player,
                    payload.x(), payload.y(), payload.z(),
                    payload.sound(), payload.source(),
                    payload.volume(), payload.pitch(), payload.seed());
        }
    }

    /**
     * Looks in the current level first, then in the portal runtime's context for that dimension. A
     * null result sends play to the router's positional path.
     */
    private static @Nullable ClientLevel levelOf(Minecraft mc, ResourceKey<Level> dimension) {
        if (mc.level != null && mc.level.dimension().equals(dimension)) {
            return mc.level;
        }
        // The runtime is read only after PortalClient reports an instance.
        if (PortalClient.instanceOrNull() == null) {
            return null;
        }
        PortalWorldRuntime.Context context = PortalClient.runtime().get(dimension);
        return context == null ? null : context.level;
    }
}
