package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;

/**
 * Tracks the loaded diving bells per level and hooks them into the game:
 *
 * <ul>
 *   <li>an {@link EnvironmentModifier} that replaces underwater readings under a bell's dome with
 *       the bell's air reading; with no bells loaded it reaches nowhere;
 *   <li>a {@link LivingBreatheEvent} listener that lets entities breathe inside a bell's air pocket.
 * </ul>
 */
public final class DivingBells {

    private DivingBells() {}

    /**
     * Concurrent map and sets, since bells come and go while readings may be asked for on other
     * threads.
     */
    private static final Map<Level, Set<DivingBell>> LOADED = new ConcurrentHashMap<>();

    /** Replaces readings covered by a bell's dome. */
    public static final EnvironmentModifier MODIFIER = new EnvironmentModifier() {
        @Override public Reading modify(Level level, BlockPos pos, Reading reading) {
            return DivingBells.modify(level, pos, reading);
        }
        @Override public Source source() { return Source.TECH; }
        @Override public Reach reach() {
            // With no bell loaded anywhere the modifier reports no reach, so it costs nothing.
            return LOADED.isEmpty() ? Reach.NOWHERE : Reach.EVERYWHERE;
        }
    };

    private static boolean installed;

    /** Registers the modifier and the breathing listener; later calls do nothing. */
    static synchronized void install() {
        // Guarded and synchronized so the modifier and listener are registered only once.
        if (installed) return;
        installed = true;
        EnvironmentModifier.register(MODIFIER);
        NeoForge.EVENT_BUS.addListener(DivingBells::breathe);
    }

    static void add(DivingBell bell) {
        LOADED.computeIfAbsent(bell.level(), l -> ConcurrentHashMap.newKeySet()).add(bell);
    }

    static void remove(DivingBell bell) {
        Set<DivingBell> set = LOADED.get(bell.level());
        if (set == null) return;
        set.remove(bell);
        // Two-argument remove drops the entry only if it is still this set, so a set just refilled
        // by add is not lost.
        if (set.isEmpty()) LOADED.remove(bell.level(), set);
    }

    /** Diving bells loaded in {@code level}. */
    public static Set<DivingBell> in(Level level) {
        Set<DivingBell> set = LOADED.get(level);
        // Returns the live set, not a copy; an empty level gives an immutable empty set.
        return set == null ? Set.of() : set;
    }

    /**
     * Replaces an underwater reading with the bell's when its block is covered by a bell's dome;
     * every other reading is returned as-is.
     */
    private static Reading modify(Level level, BlockPos pos, Reading reading) {
        // Only underwater readings change; air readings pass through even inside a dome.
        if (!reading.underwater()) return reading;
        // The first bell that covers the block wins when several overlap.
        for (DivingBell bell : in(level)) {
            // Removed bells may still sit in the set briefly, so they are skipped.
            if (!bell.isRemoved() && bell.covers(pos)) return bell.reading(reading);
        }
        return reading;
    }

    /** The bell whose air pocket {@code entity}'s eyes are in, or null. */
    public static DivingBell breathing(LivingEntity entity) {
        for (DivingBell bell : in(entity.level())) {
            if (!bell.isRemoved() && bell.inPocket(entity.getX(), entity.getEyeY(), entity.getZ())) return bell;
        }
        return null;
    }

    /** Lets an entity that could not breathe do so while its eyes are in a bell's air pocket. */
    private static void breathe(LivingBreatheEvent event) {
        // Never takes breath away; it only grants it to those who could not breathe.
        if (event.canBreathe()) return;
        if (breathing(event.getEntity()) != null) event.setCanBreathe(true);
    }
}
