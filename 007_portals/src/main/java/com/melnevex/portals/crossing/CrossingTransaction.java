package com.melnevex.portals.crossing;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/// Client-side ownership of a single crossing attempt.
///
/// Exactly one result, or the client-side timeout, can terminate the transaction;
/// later server answers cannot change it.
public final class CrossingTransaction {
    /**
     * Measured from begin, or from request if that is called while predicting.
     */
    public static final long DEFAULT_TIMEOUT_TICKS = 60L;

    public enum State {
        /// Present locally only; nothing has been answered yet.
        PREDICTING,
        /// Sent and awaiting an authoritative answer.
        REQUESTED,
        /// The server transferred the body.
        CONFIRMED,
        /// The server answered without transferring the body.
        REJECTED,
        /// The local timeout elapsed before an answer.
        TIMED_OUT
    }

    private final int sequence;
    private final long timeoutTicks;
    private State state = State.PREDICTING;
    private long sinceTick;
    private Optional<Identifier> portal = Optional.empty();

    private CrossingTransaction(final int sequence, final long nowTick, final long timeoutTicks) {
        // A negative sequence is refused, matching nextSequence, which never yields one.
        if (sequence < 0) {
            throw new IllegalArgumentException("a crossing sequence must not be negative");
        }
        if (timeoutTicks <= 0L) {
            throw new IllegalArgumentException("a crossing timeout must be positive");
        }
        this.sequence = sequence;
        this.timeoutTicks = timeoutTicks;
        this.sinceTick = nowTick;
    }

    public static CrossingTransaction begin(final int sequence, final long nowTick) {
        return new CrossingTransaction(sequence, nowTick, DEFAULT_TIMEOUT_TICKS);
    }

    public static CrossingTransaction begin(final int sequence, final long nowTick, final long timeoutTicks) {
        return new CrossingTransaction(sequence, nowTick, timeoutTicks);
    }

    /// The next non-negative sequence number, wrapping to zero.
    public static int nextSequence(final int previous) {
        // Wraps from Integer.MAX_VALUE to 0 rather than overflowing; a negative input also
        // restarts at 0.
        return previous < 0 || previous >= Integer.MAX_VALUE ? 0 : previous + 1;
    }

    public int sequence() {
        return sequence;
    }

    public State state() {
        return state;
    }

    public long timeoutTicks() {
        return timeoutTicks;
    }

    public Optional<Identifier> portal() {
        return portal;
    }

    public boolean isTerminal() {
        return state == State.CONFIRMED || state == State.REJECTED || state == State.TIMED_OUT;
    }

    /// Marks the prediction as requested and restarts the timeout.
    /// Has no effect unless the transaction is still predicting.
    public void request(final long nowTick) {
        // A second call or a call after an answer neither changes state nor restarts the timeout.
        if (state != State.PREDICTING) {
            return;
        }
        state = State.REQUESTED;
        sinceTick = nowTick;
    }

    /// Accept at most one result for this transaction.
    /// Results with the wrong sequence, or arriving after a terminal state, are ignored.
    public boolean offer(final CrossingResult result, final long nowTick) {
        if (result == null) {
            return false;
        }
        // Expiry is checked first, so a result that arrives on or after the deadline loses to the
        // timeout.
        if (expire(nowTick) || isTerminal()) {
            return false;
        }
        if (result.sequence() != sequence) {
            return false;
        }
        return switch (result.status()) {
            case TRANSFERRED -> {
                portal = result.portal();
                state = State.CONFIRMED;
                yield true;
            }
            // IGNORED ends the transaction the same way as a rejection.
            case REJECTED, IGNORED -> {
                portal = result.portal();
                state = State.REJECTED;
                yield true;
            }
            case NOT_READY -> {
                // Keep waiting: this is not a final answer.
                portal = result.portal();
                yield false;
            }
        };
    }

    /// Expire a transaction. Returns whether this call made the transition.
    public boolean expire(final long nowTick) {
        if (isTerminal()) {
            return false;
        }
        // Times out once exactly timeoutTicks have passed: begun at tick 10 with 60, it expires at
        // tick 70.
        if (nowTick - sinceTick < timeoutTicks) {
            return false;
        }
        state = State.TIMED_OUT;
        return true;
    }
}
