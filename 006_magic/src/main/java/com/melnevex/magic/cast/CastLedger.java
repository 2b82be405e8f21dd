package com.melnevex.magic.cast;

import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.School;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Books the tuft spent during one cast, per school. Behaviours charge through
 * {@link #pay}; the engine reads {@link #total()} and {@link #spent()}.
 */
public final class CastLedger {
    /** null = no wallet: charges are booked but never refused. */
    private final @Nullable ServerPlayer payer;
    /**
     * EnumMap keeps spent() and total() in school order, and a school appears only after a
     * positive charge.
     */
    private final EnumMap<School, Double> spent = new EnumMap<>(School.class);
    private @Nullable Component stopped;

    public CastLedger(@Nullable ServerPlayer payer) {
        this.payer = payer;
    }

    /** Book energy that was already taken from the wallet elsewhere. */
    public void charged(School school, double tuft) {
        // Zero and negative amounts are dropped, so the ledger can never credit tuft back.
        if (tuft > 0) spent.merge(school, tuft, Double::sum);
    }

    /** Take the energy from the wallet and book it. False = wallet cannot pay. Negligible
     *  charges always pass and are not booked. */
    public boolean pay(School school, double tuft) {
        // Amounts up to 1e-6 are treated as free, which keeps float rounding from failing a wallet
        // that is exactly drained.
        if (tuft <= 1e-6) return true;
        // The amount is narrowed to float for the wallet while the ledger books the full double.
        if (payer != null && !Tuft.spend(payer, (float) tuft)) return false;
        charged(school, tuft);
        return true;
    }

    /** Can the wallet absorb {@code tuft} more? (No wallet: no limit.) */
    public boolean canPay(double tuft) {
        return payer == null || Tuft.has(payer, (float) tuft);
    }

    /**
     * Record why this cast stopped. Only the first reason is kept; it is the message
     * the caster reads.
     */
    public void stop(Component why) {
        // Later stops are ignored so the first reason reaches the caster even when several
        // behaviours give up.
        if (stopped == null) stopped = why;
    }

    public @Nullable Component stopped() { return stopped; }

    /**
     * A read-only view, not a copy: later charges show through it.
     */
    public Map<School, Double> spent() { return Collections.unmodifiableMap(spent); }

    public double total() {
        double t = 0;
        for (double v : spent.values()) t += v;
        return t;
    }
}
