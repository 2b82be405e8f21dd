package com.melnevex.core.time;

import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.level.Level;

/**
 * A time-based attribute layer that follows local time: sampled at a position, it reads the track
 * at that position's day time; sampled without one, at the level's clock.
 *
 * @param <V> the attribute's value type
 * @param <T> the track it reads
 */
public final class LocalTrackLayer<V, T extends LocalTrackLayer.Track<V>> implements EnvironmentAttributeLayer.TimeBased<V> {

    /** A value over the day. */
    @FunctionalInterface
    public interface Track<V> {
        V at(V base, long dayTime);
    }

    private final Level level;
    private final T track;

    public LocalTrackLayer(Level level, T track) {
        this.level = level;
        this.track = track;
    }

    @Override
    public V applyTimeBased(V base, int cacheTickId) {
        // Without a position, the value is the shared clock with no offset, which is local time on
        // the reference meridian.
        return track.at(base, LocalTime.clockTicks(level));
    }

    /** The track at the day time of {@code x}. */
    public V at(V base, int cacheTickId, double x) {
        // Goes through LocalTime.dayTime, so off a planet this equals applyTimeBased.
        return track.at(base, LocalTime.dayTime(level, x));
    }

    /** {@link #at} for callers that hold the layer untyped. */
    @SuppressWarnings("unchecked")
    public Object atUntyped(Object base, int cacheTickId, double x) {
        // The cast is unchecked under erasure. A base of the wrong type fails inside the track,
        // not here.
        return at((V) base, cacheTickId, x);
    }
}
