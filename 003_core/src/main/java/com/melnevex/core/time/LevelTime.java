package com.melnevex.core.time;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * One level's local-time state: which entity is ticking now, so level-wide time questions asked
 * during its tick (is it bright, how dark is the sky) can be answered for its place.
 */
public final class LevelTime {

    private final Level level;
    /**
     * Ticks can nest. Each enter hands back the outer subject and leave puts it back, so calls
     * must pair innermost first.
     */
    private @Nullable Entity subject;

    private LevelTime(Level level) {
        this.level = level;
    }

    public static LevelTime create(Level level) {
        return new LevelTime(level);
    }

    /** Marks {@code entity} as ticking; returns the subject it replaces, to hand back to {@link #leave}. */
    public static @Nullable Entity enter(LevelTime state, Entity entity) {
        // Each call must be matched by a leave given this return value, or the subject stays set
        // after the tick ends.
        Entity previous = state.subject;
        state.subject = entity;
        return previous;
    }

    /** Ends a tick, restoring the subject that was ticking before. */
    public static void leave(LevelTime state, @Nullable Entity previous) {
        state.subject = previous;
    }

    /**
     * The entity ticking in {@code level} now, when the level keeps local time; {@code null}
     * otherwise, so level-wide answers stand.
     */
    public static @Nullable Entity localSubject(Level level) {
        // Null both for a level without the state and for one whose planet keeps no local time, so
        // a subject set there is ignored.
        if (!(level instanceof LocalTimeLevel local) || !LocalTime.isLocal(level)) return null;
        return local.melnevex$time().subject;
    }

    public Level level() {
        return level;
    }
}
