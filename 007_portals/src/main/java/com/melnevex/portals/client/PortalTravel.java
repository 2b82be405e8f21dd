/*
 * Lets a client world already loaded for a portal destination stand in for the level the client
 * would otherwise create on a server-driven dimension change. begin records the announced transfer
 * in TRAVEL. When the new level's dimension matches, chooseLevel asks the runtime for a reusable
 * level at the announced readiness revision and marks it in REUSE. installPreparedLevel,
 * isPreparedTravel and preserveExtractor recognise that level by identity, and complete or
 * beforeRespawn end the reuse. discardPending is also called by the seamless crossing path when it
 * claims a respawn.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.net.PortalTravelBeginPayload;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** Reuses a prepared client world for server-authored dimension travel. */
public final class PortalTravel {
    /**
     * Holds the level chooseLevel handed out until complete or beforeRespawn; compared by
     * identity.
     */
    private static final ReuseGate<ClientLevel> REUSE = new ReuseGate<>();
    /**
     * Holds the announced transfer from begin until it is finished, discarded or replaced.
     */
    private static final TravelGate TRAVEL = new TravelGate();

    private PortalTravel() {}

    /** Arms the world reuse path for one server-authored transfer. */
    public static void begin(PortalTravelBeginPayload packet) {
        if (packet == null) return;
        // A later announcement replaces an earlier one.
        TRAVEL.begin(new Pending(packet.sequence(), packet.sourcePortal(),
                packet.destinationPortal(), packet.destination(), packet.readinessRevision()));
    }

    /** Drops the prepared transfer. */
    public static void discardPending() {
        TRAVEL.finish();
    }

    /** Clears a prepared transfer when a respawn names a different destination and ends any active reuse. */
    public static void beforeRespawn(ResourceKey<Level> destination) {
        TRAVEL.discardIfUnrelated(destination);
        // The runtime's travel state is finished only when a reuse was actually active.
        if (REUSE.active()) {
            REUSE.finish();
            PortalClient.runtime().finishTravel();
        }
    }

    /** Chooses a prepared world when the pending travel targets this dimension, otherwise creates a new one. */
    public static ClientLevel chooseLevel(
            ClientPacketListener connection,
            ClientLevel.ClientLevelData data,
            ResourceKey<Level> dimension,
            Holder<DimensionType> type,
            int chunkRadius,
            int simulationDistance,
            LevelExtractor extractor,
            boolean debug,
            long seed,
            int seaLevel) {
        // Reuse is requested only when the announced destination equals the dimension being
        // created. A null from the runtime falls back to a fresh level, and REUSE.begin throws if
        // an earlier reuse was never finished.
        ClientLevel prepared =
                TRAVEL.matches(dimension)
                        ? PortalClient.runtime().reuseForTravel(
                        dimension, TRAVEL.revision())
                        : null;
        if (prepared != null) {
            REUSE.begin(prepared);
            return prepared;
        }
        return new ClientLevel(
                connection,
                data,
                dimension,
                type,
                chunkRadius,
                simulationDistance,
                extractor,
                debug,
                seed,
                seaLevel);
    }

    /** Installs the prepared destination in the renderer and removes the player from the world it left. */
    public static boolean installPreparedLevel(Minecraft minecraft, ClientLevel replacement) {
        // Acts only on the exact level chooseLevel handed out, once it is the client's current
        // level and the runtime still reports reuse.
        if (!REUSE.matches(replacement)
                || minecraft.level != replacement
                || !PortalClient.runtime().isReusing()) {
            return false;
        }
        minecraft.gameRenderer.setLevel(replacement);
        LocalPlayer oldPlayer = minecraft.player;
        // The player object still belongs to the level it came from, so it is removed there as a
        // dimension change.
        if (oldPlayer != null && oldPlayer.level() != replacement) {
            ((ClientLevel) oldPlayer.level()).removeEntity(
                    oldPlayer.getId(),
                    Entity.RemovalReason.CHANGED_DIMENSION);
        }
        return true;
    }

    public static boolean isPreparedTravel(ClientLevel level) {
        return REUSE.matches(level) && PortalClient.runtime().isReusing();
    }

    /** Whether a prepared travel world keeps the render-state extractor its runtime context already holds. */
    public static boolean preserveExtractor(LevelExtractor extractor, ClientLevel level) {
        if (!isPreparedTravel(level)) return false;
        PortalWorldRuntime.Context context =
                PortalClient.runtime().get(level.dimension());
        // True only when the runtime's context for this dimension holds this very level and this
        // very extractor.
        return context != null && context.level == level && context.extractor == extractor;
    }

    /** Notifies the server only when a prepared world was reused, then clears the travel state. */
    public static boolean complete(Runnable notifyServer) {
        // The finally block clears both gates on every path, even when notifyServer throws, but
        // finishes runtime travel only if a reuse was active.
        Objects.requireNonNull(notifyServer, "notifyServer");
        boolean reusedDestination = REUSE.active();
        try {
            if (!reusedDestination) {
                return false;
            }
            notifyServer.run();
            return true;
        } finally {
            REUSE.finish();
            TRAVEL.finish();
            if (reusedDestination) PortalClient.runtime().finishTravel();
        }
    }

    /**
     * Single-slot holder; begin refuses a second value until finish, and matches compares by
     * identity.
     */
    static final class ReuseGate<T> {
        private T value;

        void begin(T candidate) {
            if (value != null) {
                throw new IllegalStateException("a prepared portal travel is already active");
            }
            value = Objects.requireNonNull(candidate, "value");
        }

        boolean matches(T candidate) {
            return value != null && value == candidate;
        }

        boolean active() {
            return value != null;
        }

        void finish() {
            value = null;
        }
    }

    /**
     * Copied from the begin payload; only destination and revision are read here.
     */
    record Pending(
            int sequence,
            Identifier sourcePortal,
            Identifier destinationPortal,
            ResourceKey<Level> destination,
            int revision) {}

    /**
     * Single-slot holder for the announced transfer; unlike ReuseGate, begin overwrites.
     */
    static final class TravelGate {
        private Pending value;

        void begin(Pending candidate) {
            value = Objects.requireNonNull(candidate, "pending");
        }

        boolean matches(ResourceKey<Level> destination) {
            return value != null && value.destination().equals(destination);
        }

        int revision() {
            // Yields -1 when nothing is announced, though chooseLevel calls it only after matches
            // succeeds.
            return value == null ? -1 : value.revision();
        }

        /**
         * Keeps the announcement when it names this destination, so a respawn into that dimension
         * can still reuse the prepared world.
         */
        void discardIfUnrelated(ResourceKey<Level> destination) {
            if (value != null && !value.destination().equals(destination)) {
                value = null;
            }
        }

        void finish() {
            value = null;
        }

        boolean active() {
            return value != null;
        }
    }
}
