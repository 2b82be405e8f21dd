package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Progression;

import java.util.Locale;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A player's favour with each power: earned by offerings and deeds, lost to taboos and spent on
 * divine casts, always kept between {@link #LEAST} and {@link #MOST}.
 */
public final class Favour {

    /** The lowest favour can fall. */
    public static final float LEAST = -50f;
    /** The highest favour can rise. */
    public static final float MOST = 100f;
    /** Most favour offerings can earn with one power in a day. */
    public static final float OFFERINGS_A_DAY = 20f;
    /** Most favour deeds can earn with one power in a day. */
    public static final float DEEDS_A_DAY = 30f;

    /** Multiplier on earnings with the power the player is devoted to. */
    public static final float DEVOTED = 1.5f;
    /** Multiplier on earnings that were witnessed. */
    public static final float WITNESSED = 2f;
    /** How near a witness must stand, in blocks. */
    public static final double WITNESS_REACH = 16;

    /** Ceiling of {@link #pleaChance}. */
    private static final double PLEA_CAP = 50;

    /** Divine practice granted per point of favour gained. */
    public static final double PRACTICE_PER_FAVOUR = 5;

    /**
     * TABOO always lowers favour; the others raise it within a daily cap.
     */
    public enum Source {
        /** Something offered to the power. */
        OFFERING,
        /** A deed that serves the power. */
        DEED,
        /** A deed against the power. */
        TABOO
    }

    /**
     * The standing ladder, low to high, derived from the live tally.
     */
    public enum Rung {
        /**
         * Negative infinity makes STRANGER match any favour, so of never falls through.
         */
        STRANGER(Float.NEGATIVE_INFINITY),
        KNOWN(10),
        KEPT(25),
        TRUSTED(50),
        BELOVED(80);

        private final float from;

        Rung(float from) {
            this.from = from;
        }

        /** The favour this rung begins at. */
        public float from() {
            return from;
        }

        /** The rung's translation key. */
        public String langKey() {
            return "rung.melnevex_magic." + name().toLowerCase(Locale.ROOT);
        }

        public static Rung of(float favour) {
            Rung out = STRANGER;
            // Rungs are declared low to high, so the last one reached wins: 30 gives KEPT.
            for (Rung r : values()) if (favour >= r.from) out = r;
            return out;
        }
    }

    /**
     * An earning with its multipliers applied, limited to the {@code room} left and never negative.
     */
    public static float earned(float base, boolean devoted, boolean witnessed, float room) {
        float amount = base
                * (devoted ? DEVOTED : 1f)
                * (witnessed ? WITNESSED : 1f);
        // Room can be negative once the cap is passed; it is floored at zero so an earning never
        // takes favour away. Example: base 10, devoted and witnessed gives 30, cut to 12 when 12
        // room is left.
        return Math.max(0, Math.min(amount, room));
    }

    /**
     * The chance a plea is heard: half the favour, rounded down, between zero and {@link #PLEA_CAP}.
     */
    public static int pleaChance(float favour) {
        // Favour 37 gives 18; anything at 100 or above gives 50; negatives give 0.
        return (int) Math.clamp(Math.floor(favour / 2), 0, PLEA_CAP);
    }

    /** Favour kept within {@link #LEAST} and {@link #MOST}. */
    public static float clamp(float favour) {
        return Math.clamp(favour, LEAST, MOST);
    }

    /** The player's favour with {@code power}. */
    public static float of(ServerPlayer player, Power power) {
        return FavourState.of(player).of(power);
    }

    public static Rung rung(ServerPlayer player, Power power) {
        return Rung.of(of(player, power));
    }

    /** Whether the player's favour with {@code power} is below zero. */
    public static boolean disfavoured(ServerPlayer player, Power power) {
        return of(player, power) < 0;
    }

    /**
     * The power divine casts are paid to: the devoted power if there is one, else the power with the
     * highest positive favour, ties going to the earlier declared. Null when no favour is positive.
     */
    public static @Nullable Power payer(ServerPlayer player) {
        FavourState s = FavourState.of(player);
        // Devotion wins even when favour with that power is zero or negative.
        if (s.devoted().isPresent()) return s.devoted().get();
        Power best = null;
        float most = 0;
        // The strict greater-than keeps the earlier power on ties and leaves best null when
        // nothing is above zero.
        for (Power p : Power.values()) if (s.of(p) > most) { most = s.of(p); best = p; }
        return best;
    }

    /**
     * Whether an allied player or a villager is within {@value #WITNESS_REACH} blocks.
     */
    public static boolean witnessed(ServerPlayer player) {
        AABB near = player.getBoundingBox().inflate(WITNESS_REACH);
        for (var other : player.level().players())
            if (other != player && other.getBoundingBox().intersects(near)
                    && Allegiance.allied(player, other)) return true;
        // Villagers count whatever their allegiance.
        return !player.level().getEntitiesOfClass(AbstractVillager.class, near).isEmpty();
    }

    /**
     * Record a change of favour with {@code power}. A taboo takes away the full base; offerings and
     * deeds earn with multipliers, limited by the day's cap for their source. Any gain also feeds
     * divine practice once the player has met the school.
     * @return the favour actually moved
     */
    public static float add(ServerPlayer player, Power power, float base, Source source, boolean witnessed) {
        // Rolling to today first clears yesterday's tallies before they are read.
        FavourState s = FavourState.of(player).on(today(player));
        float before = s.of(power);
        float change;
        if (source == Source.TABOO) {
            // Abs makes the base's sign irrelevant for a taboo; at LEAST the change is zero.
            change = clamp(before - Math.abs(base)) - before;
            s = s.with(power, before + change);
        } else {
            float cap = source == Source.OFFERING ? OFFERINGS_A_DAY : DEEDS_A_DAY;
            float used = source == Source.OFFERING ? s.offeredToday(power) : s.deedsToday(power);
            float gain = earned(base, s.devoted().filter(power::equals).isPresent(),
                    witnessed, cap - used);
            change = clamp(before + gain) - before; // the ceiling swallows whatever neared it
            s = s.with(power, before + change).counted(power, gain, source == Source.OFFERING);
        }
        FavourState.set(player, s);
        // Only positive moves grant practice, counted on the change after clamping.
        if (change > 0 && Grimoire.of(player).state().met(School.DIVINE)) // practice only once the school is met
            Progression.practise(player, School.DIVINE, change * PRACTICE_PER_FAVOUR);
        return change;
    }

    /**
     * Spend favour with {@code power}; fails, changing nothing, when there is too little.
     */
    public static boolean spend(ServerPlayer player, Power power, float amount) {
        FavourState s = FavourState.of(player);
        if (s.of(power) + 0.0001f < amount) return false;
        // The clamp can only bite at LEAST, since the check above keeps the result at or above
        // zero less the slack.
        FavourState.set(player, s.with(power, clamp(s.of(power) - amount)));
        return true;
    }

    /**
     * Set favour with {@code power} outright, clamped.
     */
    public static void set(ServerPlayer player, Power power, float value) {
        FavourState.set(player, FavourState.of(player).with(power, clamp(value)));
    }

    /**
     * Devote the player to {@code power} at {@code shrine}. Leaving another power halves any
     * positive favour with it.
     * @return the favour the change of devotion cost
     */
    public static float vow(ServerPlayer player, Power power, GlobalPos shrine) {
        FavourState s = FavourState.of(player);
        float cost = 0;
        if (s.devoted().isPresent() && s.devoted().get() != power) {
            Power old = s.devoted().get();
            // Halving only touches positive favour; a negative balance with the old power is left
            // as it is.
            cost = Math.max(0, s.of(old) / 2);
            s = s.with(old, s.of(old) - cost);
        }
        // Re-vowing the same power just moves the shrine and costs nothing.
        FavourState.set(player, s.vowed(power, shrine));
        return cost;
    }

    static long today(ServerPlayer player) {
        // The day depends on the player's x position as well as the level.
        return LocalTime.day(player.level(), player.getX());
    }

    /**
     * The player's standing with {@code power}: its title, the rounded favour and the rung, or
     * disfavour when the favour is below zero.
     */
    public static Component standing(ServerPlayer player, Power power) {
        float f = of(player, power);
        return Component.translatable("message.melnevex_magic.favour.standing",
                power.title(), Math.round(f),
                Component.translatable(f < 0 ? "rung.melnevex_magic.disfavour" : rung(player, power).langKey()));
    }

    private Favour() {}
}
