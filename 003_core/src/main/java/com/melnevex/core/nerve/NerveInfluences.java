package com.melnevex.core.nerve;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Influences on Nerve: the registries through which other code adds sources,
 * darkness factors, allies and places to the Nerve computation.
 */
public final class NerveInfluences {

    /** Contributes sources for THIS player this tick: places, proximity, auras. */
    @FunctionalInterface
    public interface Influence {
        /**
         * Called for each player on each Nerve tick. It passes sources to `into` and may pass
         * none.
         */
        void collect(ServerPlayer player, Consumer<NerveSource> into);
    }

    /**
     * Scales every darkness computation. Factors multiply.
     */
    @FunctionalInterface
    public interface Factor {
        float of(ServerPlayer player); // the multiplier, clamped to [0, 1] by the reader
    }

    /**
     * Whether an entity beside the player counts as an ally.
     */
    @FunctionalInterface
    public interface Ally {
        boolean test(ServerPlayer player, Entity other);
    }

    /**
     * A place, what being there is worth per minute, and the lang key of its line.
     */
    public record Place(float perMinute, String langKey) {}

    /**
     * Copy-on-write lists let registration happen while the lists are being read, without the
     * readers hitting a ConcurrentModificationException.
     */
    private static final List<Influence> INFLUENCES = new CopyOnWriteArrayList<>();
    private static final List<Factor> DARKNESS = new CopyOnWriteArrayList<>();
    private static final List<Ally> ALLIES = new CopyOnWriteArrayList<>();
    /**
     * Starts with one entry, the backrooms dimension. place(...) adds to it, or replaces an
     * existing entry.
     */
    private static final Map<Identifier, Place> PLACES = new ConcurrentHashMap<>(Map.of(
            Identifier.fromNamespaceAndPath("melnevex_adventure", "backrooms"),
            new Place(1.5F, "nerve.melnevex_core.source.backrooms")));

    private NerveInfluences() {}

    /** Add a per-tick influence (a shrine's aura, a party's warmth). */
    public static void register(Influence influence) {
        INFLUENCES.add(influence);
    }

    /** Add a darkness factor (a charm, a shrine that suppresses dark). */
    public static void darkness(Factor factor) {
        DARKNESS.add(factor);
    }

    /** Add an ally test (a party mod). */
    public static void ally(Ally ally) {
        ALLIES.add(ally);
    }

    /**
     * Map a dimension to a place. The sign of `perMinute` is dropped.
     */
    public static void place(Identifier dimension, float perMinute, String langKey) {
        // The absolute value is stored, so a place always counts as a gain. For example, -2 is
        // stored as 2.
        PLACES.put(dimension, new Place(Math.abs(perMinute), langKey));
    }

    static List<Influence> influences() {
        return INFLUENCES;
    }

    static Optional<Place> place(Identifier dimension) {
        return Optional.ofNullable(PLACES.get(dimension));
    }

    /**
     * Returns 1 when no factor is registered. Each factor is clamped before it is multiplied in,
     * so for example 0.5 and 1.7 give 0.5 × 1 = 0.5, and the result always stays in [0, 1].
     */
    static float darknessFactor(ServerPlayer player) {
        float f = 1.0F;
        for (Factor factor : DARKNESS) {
            f *= Math.clamp(factor.of(player), 0.0F, 1.0F);
        }
        return f;
    }

    static boolean extraAlly(ServerPlayer player, Entity other) {
        // Stops at the first test that returns true, so later tests are not called.
        for (Ally ally : ALLIES) {
            if (ally.test(player, other)) {
                return true;
            }
        }
        return false;
    }
}
