package com.melnevex.magic.progress;

import com.melnevex.magic.cast.CastLedger;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Where casting becomes practice points and marks, and where the player is told of each change.
 */
public final class Progression {

    public static final double PRACTICE_PER_TUFT = 1.0;
    public static final double PRACTICE_PER_REAGENT = 20.0;
    public static final double FIRST_EXAMPLE = 100.0;

    /**
     * After a cast: every school of the spell is met, and what the ledger spent in each
     * non-common school is credited as practice.
     */
    public static void afterCast(ServerPlayer caster, Spell spell, CastLedger ledger) {
        for (School school : spell.schools()) {
            met(caster, school);
        }
        // Only the spend is practice; met marks are granted first so practice in a freshly met
        // school is not ignored.
        ledger.spent().forEach((school, paid) -> {
            if (!school.common()) {
                practise(caster, school, paid * PRACTICE_PER_TUFT);
            }
        });
    }

    /** A spell's target meets its schools. */
    public static void hitBy(ServerPlayer target, Spell spell) {
        for (School school : spell.schools()) {
            met(target, school);
        }
    }

    /* ================= grants (each tells the player) ================= */

    /** @return whether the school was newly met */
    public static boolean met(ServerPlayer caster, School school) {
        return mark(caster, school, Mark.MET);
    }

    /**
     * Grants a mark and tells the player; a mark other than {@link Mark#MET} that raises the
     * rank also sends the rank moment.
     *
     * @return whether the mark was new
     */
    public static boolean mark(ServerPlayer caster, School school, Mark mark) {
        Grimoire book = Grimoire.of(caster);
        // The state before is captured so the rank moment can compare it with the state after the
        // mark.
        GrimoireState before = book.state();
        if (!book.mark(school, mark)) {
            return false;
        }
        GrimoireState after = book.state();
        // Moment kind 0: a mark was earned.
        send(caster, new MagicNetwork.Moment(
                0, school.id(), mark.ordinal(), 0, List.of()));
        // MET is excluded because it opens the school rather than raising a practised rank.
        if (mark != Mark.MET && after.rank(school) > before.rank(school)) {
            rankedUp(caster, school, before, after);
        }
        return true;
    }

    /** Credits practice, sending the rank moment when the rank rises. */
    public static Grimoire.Gain practise(ServerPlayer caster, School school, double amount) {
        Grimoire book = Grimoire.of(caster);
        GrimoireState before = book.state();
        Grimoire.Gain gain = book.practise(school, amount);
        if (gain.rankedUp()) {
            rankedUp(caster, school, before, book.state());
        }
        return gain;
    }

    /** Sets rested-ness; only a change is sent to the player (kind 2 rested, 3 released). */
    public static boolean rest(ServerPlayer caster, School school, boolean rested) {
        if (!Grimoire.of(caster).rest(school, rested)) {
            return false;
        }
        send(caster, new MagicNetwork.Moment(
                rested ? 2 : 3,
                school.id(), 0, 0, List.of()));
        return true;
    }

    /** The rank moment under {@link SoftLimit.Rules#DEFAULT}. */
    public static MagicNetwork.Moment rankMoment(School deepened, GrimoireState before,
                                                 GrimoireState after, int breadth) {
        return rankMoment(deepened, before, after, breadth, SoftLimit.Rules.DEFAULT);
    }

    /**
     * The rank moment (kind 1): the weight the rank added and, when it added any, the pace shifts
     * of the two most slowed met schools plus the overall pace shift (school id "").
     */
    public static MagicNetwork.Moment rankMoment(School deepened, GrimoireState before,
                                                 GrimoireState after, int breadth,
                                                 SoftLimit.Rules rules) {
        // With rank weight off, gain is 0 and no shifts are sent, only the new rank.
        double gain = rules.rankWeight()
                ? after.weight(deepened) - before.weight(deepened) : 0.0;
        List<MagicNetwork.Shift> shifts = new ArrayList<>();
        if (gain > 0) {
            List<School> gated = new ArrayList<>();
            for (School other : School.SCHOOLS) {
                if (other != deepened && after.met(other) && after.weight(other) > 0.0) {
                    gated.add(other);
                }
            }
            // Sorting by after minus before puts the most slowed schools first, since those
            // differences are the most negative.
            gated.sort(Comparator.comparingDouble(other ->
                    after.pace(other, breadth, rules) - before.pace(other, breadth, rules)));
            for (School other : gated.subList(0, Math.min(2, gated.size()))) {
                shifts.add(new MagicNetwork.Shift(other.id(),
                        percent(before.pace(other, breadth, rules)),
                        percent(after.pace(other, breadth, rules))));
            }
            // The empty id carries the overall shift, the pace against the whole book's weight.
            shifts.add(new MagicNetwork.Shift("",
                    percent(rules.pace(breadth, before.totalWeight())),
                    percent(rules.pace(breadth, after.totalWeight()))));
        }
        return new MagicNetwork.Moment(1, deepened.id(),
                after.rank(deepened), (float) gain, shifts);
    }

    private static void rankedUp(ServerPlayer caster, School school,
                                 GrimoireState before, GrimoireState after) {
        Grimoire book = Grimoire.of(caster);
        send(caster, rankMoment(school, before, after, book.breadth(), book.rules()));
    }

    /** A pace as a whole percent, rounded. */
    public static int percent(double pace) {
        // For example, pace 0.456 becomes 46.
        return (int) Math.round(pace * 100.0);
    }

    /** Sends only if the player's connection has the payload's channel. */
    private static void send(ServerPlayer caster, MagicNetwork.Moment moment) {
        if (caster.connection != null && caster.connection.hasChannel(moment)) {
            PacketDistributor.sendToPlayer(caster, moment);
        }
    }

    private Progression() {
    }
}
