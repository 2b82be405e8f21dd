/*
 * Defines the bus events posted about one player's nerve, each holding the server player it
 * concerns. There are three final variants: a move between bands carrying the old and new band, a
 * recovery carrying its end reason, and a break carrying a flag.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.EndReason;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Nerve transitions for a player. */
public abstract class NerveEvent extends Event {
    private final ServerPlayer player;

    protected NerveEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    /** The reading moved into another band. */
    public static final class BandChanged extends NerveEvent {
        private final NerveBand from;
        private final NerveBand to;

        public BandChanged(ServerPlayer player, NerveBand from, NerveBand to) {
            super(player);
            this.from = from;
            this.to = to;
        }

        public NerveBand getFrom() {
            return this.from;
        }

        public NerveBand getTo() {
            return this.to;
        }

        /** Worse off -- dragged down a rung. */
        public boolean worse() {
            // Bands are declared best to worst, so a higher ordinal is worse. SHAKEN (2) to
            // FRAYING (3) returns true, and the reverse returns false, as does an unchanged band.
            return this.to.ordinal() > this.from.ordinal();
        }
    }

    /** The mind recovered, for the given reason. */
    public static final class Recovered extends NerveEvent {
        /**
         * The reason is whatever EndReason the poster passes; this class does not interpret it.
         */
        private final EndReason reason;

        public Recovered(ServerPlayer player, EndReason reason) {
            super(player);
            this.reason = reason;
        }

        public EndReason reason() {
            return this.reason;
        }
    }

    /** The mind broke. */
    public static final class Broke extends NerveEvent {
        private final boolean resolve;

        public Broke(ServerPlayer player, boolean resolve) {
            super(player);
            this.resolve = resolve;
        }

        public boolean resolve() {
            return this.resolve;
        }
    }
}
