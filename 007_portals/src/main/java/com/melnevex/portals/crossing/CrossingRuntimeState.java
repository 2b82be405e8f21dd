/*
 * Keeps four maps keyed by entity or player UUID, each value stamped with the tick it was
 * recorded. The lookup methods compare that stamp with the caller's current tick and drop stale
 * entries lazily. sweep removes stale entries from all four maps at once, and forget or clear wipe
 * them outright. Callers supply every tick value, so expiry depends entirely on the ticks passed
 * in.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.Vec3d;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// Per-entity crossing bookkeeping: last observed positions, pending requests,
/// recent results and re-entry cooldowns, each expiring after a number of ticks.
final class CrossingRuntimeState {
    /**
     * A pending request made at tick 100 is still returned at tick 106 and dropped at 107; a
     * result is kept the same way for 20 ticks.
     */
    static final long REQUEST_LIFETIME_TICKS = 6L;
    static final long RESULT_LIFETIME_TICKS = 20L;
    /**
     * blockReentry at tick 100 sets untilTick to 105, so the endpoint is blocked from tick 100
     * through 104 and free from 105.
     */
    static final long REENTRY_COOLDOWN_TICKS = 5L;

    record Observation(ResourceKey<Level> dimension, Vec3d position, long tick) {
    }

    record Pending(int sequence, Identifier portal, long tick) {
    }

    record Recent(Identifier portal, Vec3d position, Vec3d velocity, float yaw, float pitch, long tick) {
    }

    private record Cooldown(Identifier blockedEndpoint, long untilTick) {
    }

    private final Map<UUID, Observation> observations = new HashMap<>();
    private final Map<UUID, Pending> pending = new HashMap<>();
    private final Map<UUID, Recent> recent = new HashMap<>();
    private final Map<UUID, Cooldown> cooldowns = new HashMap<>();

    Optional<Observation> observe(final UUID entity, final ResourceKey<Level> dimension,
                                  final Vec3d position, final long tick) {
        // The previous observation is returned, so the caller can compare the old position with
        // the new one in a single call.
        return Optional.ofNullable(observations.put(entity, new Observation(dimension, position, tick)));
    }

    void replaceObservation(final UUID entity, final ResourceKey<Level> dimension,
                            final Vec3d position, final long tick) {
        // Overwrites without handing back the previous entry, for callers that need to reset the
        // baseline position.
        observations.put(entity, new Observation(dimension, position, tick));
    }

    void request(final UUID player, final int sequence, final Identifier portal, final long tick) {
        // Each player has at most one pending request; a new one replaces the old whatever its
        // sequence.
        pending.put(player, new Pending(sequence, portal, tick));
    }

    Optional<Pending> pending(final UUID player, final long tick) {
        final Pending value = pending.get(player);
        // A stale request is removed as it is read, so a later call also sees nothing.
        if (value == null || tick - value.tick() > REQUEST_LIFETIME_TICKS) {
            pending.remove(player);
            return Optional.empty();
        }
        return Optional.of(value);
    }

    void clearPending(final UUID player) {
        pending.remove(player);
    }

    void completed(final UUID player, final Recent result) {
        recent.put(player, result);
    }

    Optional<Recent> recent(final UUID player, final Identifier portal, final long tick) {
        final Recent value = recent.get(player);
        // A result for a different portal yields empty but stays stored; only an expired result is
        // removed.
        if (value == null || tick - value.tick() > RESULT_LIFETIME_TICKS || !value.portal().equals(portal)) {
            if (value != null && tick - value.tick() > RESULT_LIFETIME_TICKS) {
                recent.remove(player);
            }
            return Optional.empty();
        }
        return Optional.of(value);
    }

    void blockReentry(final UUID entity, final Identifier destinationEndpoint, final long tick) {
        // Each entity holds a single cooldown, so a newer block replaces both the endpoint and the
        // deadline.
        cooldowns.put(entity, new Cooldown(destinationEndpoint, tick + REENTRY_COOLDOWN_TICKS));
    }

    boolean isBlocked(final UUID entity, final Identifier endpoint, final long tick) {
        final Cooldown value = cooldowns.get(entity);
        if (value == null) {
            return false;
        }
        // Once the deadline is reached, the cooldown is removed and nothing is blocked.
        if (tick >= value.untilTick()) {
            cooldowns.remove(entity);
            return false;
        }
        // Only the recorded endpoint is blocked; the same entity can still enter any other
        // endpoint during the cooldown.
        return value.blockedEndpoint().equals(endpoint);
    }

    void forget(final UUID entity) {
        // Drops every kind of entry for this entity at once.
        observations.remove(entity);
        pending.remove(entity);
        recent.remove(entity);
        cooldowns.remove(entity);
    }

    void sweep(final long tick) {
        // Observations have a fixed 40-tick lifetime of their own, separate from the named
        // constants.
        observations.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 40L);
        pending.entrySet().removeIf(entry -> tick - entry.getValue().tick() > REQUEST_LIFETIME_TICKS);
        recent.entrySet().removeIf(entry -> tick - entry.getValue().tick() > RESULT_LIFETIME_TICKS);
        cooldowns.entrySet().removeIf(entry -> tick >= entry.getValue().untilTick());
    }

    void clear() {
        observations.clear();
        pending.clear();
        recent.clear();
        cooldowns.clear();
    }
}
