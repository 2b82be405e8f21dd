package com.melnevex.environment.body;

import com.melnevex.core.environment.Reading;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * An item that acts on the body — supplying breathing gas, insulation or a shift of the cold
 * floor. Implementations are added through {@link #register(BodyGear)}.
 */
public interface BodyGear {

    /** Breathing-gas override, or null to leave the decision to other gear / the environment. */
    record Gas(double oxygen, double helium) {}

    default @Nullable Gas gas(ServerPlayer player, Reading reading) { return null; }

    /** Insulation multiplier: 1 is none, values below 1 are ignored. */
    default double insulation(ServerPlayer player, Reading reading) { return 1.0; }

    /** Shift of the cold floor in degrees C; negative values are ignored. */
    default double coldFloorShiftC(ServerPlayer player) { return 0.0; }

    /** Hook called after a step with the settled assessment. */
    default void afterStep(ServerPlayer player, Reading reading, Inputs inputs, Assessment assessment,
                           double exposureSeconds) {}

    /**
     * The copy-on-write list lets registration happen while other threads iterate all() without
     * locking.
     */
    static void register(BodyGear gear) { Holder.ALL.add(gear); }

    /**
     * The view is read-only. Iteration follows registration order, and that order decides which
     * gear's gas is used first.
     */
    static List<BodyGear> all() { return Collections.unmodifiableList(Holder.ALL); }

    /** Keeps the registry list private; a field on the interface itself would be public. */
    final class Holder {
        /**
         * Registration doesn't check for duplicates, so gear registered twice counts twice:
         * insulation multiplies again and floor shifts add again.
         */
        private static final List<BodyGear> ALL = new CopyOnWriteArrayList<>();

        private Holder() {}
    }
}
