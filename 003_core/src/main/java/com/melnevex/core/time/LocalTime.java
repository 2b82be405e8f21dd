package com.melnevex.core.time;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Local time: on a planet the time of day depends on where you stand, one whole day across the
 * planet's width, while the level keeps one shared clock. Elsewhere local time is the clock.
 *
 * <p>The server learns each level's {@link Planet} from the installed {@link Provider}; clients
 * hold the table the server sends them.
 */
public final class LocalTime {

    /** Says which levels are planets. */
    @FunctionalInterface
    public interface Provider {
        /** The planet {@code level} is, or {@code null} where it is none. */
        @Nullable Planet of(Level level);
    }

    /**
     * Atomic, so a provider installed on one thread is seen by readers on another.
     */
    private static final AtomicReference<Provider> PROVIDER = new AtomicReference<>();
    /**
     * A concurrent map, so the table can be written and read from different threads without
     * locking.
     */
    private static final Map<ResourceKey<Level>, Planet> CLIENT = new ConcurrentHashMap<>();

    private LocalTime() {}

    /** The installed provider, if any. */
    public static java.util.Optional<Provider> installed() {
        return java.util.Optional.ofNullable(PROVIDER.get());
    }

    /** Installs the provider, replacing any earlier one. */
    public static void install(Provider provider) {
        PROVIDER.set(provider);
    }

    // ---- the client's table -------------------------------------------------------------------

    public static void putClientPlanet(ResourceKey<Level> level, Planet planet) {
        CLIENT.put(level, planet);
    }

    public static void replaceClientPlanets(Map<ResourceKey<Level>, Planet> planets) {
        // Clear then put. A reader in between finds no planet and gets the plain clock.
        CLIENT.clear();
        CLIENT.putAll(planets);
    }

    public static void clearClientPlanets() {
        CLIENT.clear();
    }

    // ---- questions ----------------------------------------------------------------------------

    /** The planet {@code level} is, or {@code null}. */
    public static @Nullable Planet planet(Level level) {
        // The client never asks the provider; it knows only the table it was sent.
        if (level.isClientSide()) return CLIENT.get(level.dimension());
        Provider provider = PROVIDER.get();
        // With no provider installed, no level is a planet and every offset is 0.
        return provider == null ? null : provider.of(level);
    }

    /** Whether time of day in {@code level} depends on where you stand. */
    public static boolean isLocal(Level level) {
        Planet planet = planet(level);
        return planet != null && planet.localTime();
    }

    /** The level's shared clock, in ticks. */
    public static long clockTicks(Level level) {
        return level.getDefaultClockTime();
    }

    /** How far local time at {@code x} runs ahead of the clock, in ticks. */
    public static double offsetTicks(Level level, double x) {
        Planet planet = planet(level);
        return planet == null ? 0.0 : planet.offsetTicks(x);
    }

    /** The day time at {@code x}: the clock plus the local offset. */
    public static long dayTime(Level level, double x) {
        // Planet offsets lie in [0, 24000). Floor drops the fraction, so 12000.7 adds 12000.
        return clockTicks(level) + (long) Math.floor(offsetTicks(level, x));
    }

    /** The time of day at {@code x}, 0 to 23999. */
    public static int timeOfDay(Level level, double x) {
        return DayClock.timeOfDay(dayTime(level, x));
    }

    /** The day number at {@code x}. */
    public static long day(Level level, double x) {
        return DayClock.day(dayTime(level, x));
    }

    /** Ticks until dawn at {@code x}. */
    public static long ticksToDawn(Level level, double x) {
        return DayClock.ticksToDawn(dayTime(level, x));
    }

    /** The entity whose tick is running in {@code level}, when it keeps local time. */
    public static @Nullable Entity subject(Level level) {
        return LevelTime.localSubject(level);
    }

    /**
     * How much the sky darkens at {@code pos}, 0 (noon) to 11 (night), from the sun's height at
     * local time, dimmed by rain and thunder. Without local time, the level's own value.
     */
    public static int skyDarken(Level level, BlockPos pos) {
        if (!isLocal(level)) return level.getSkyDarken();
        // Sampled at the block's centre x.
        return skyDarken(timeOfDay(level, pos.getX() + 0.5), level.getRainLevel(1.0F), level.getThunderLevel(1.0F));
    }

    /** The sky darkening at a time of day with the given rain and thunder levels. */
    public static int skyDarken(int timeOfDay, float rain, float thunder) {
        // The -0.25 puts noon (tick 6000) at angle 0. There cos is 1, so light is 1 and darkening
        // is 0. At tick 18000 cos is -1, light is 0 and darkening is 11.
        double angle = timeOfDay / (double) DayClock.DAY - 0.25;
        // Wrapped into [0, 1). Tick 0 gives -0.25, which becomes 0.75.
        angle -= Math.floor(angle);
        double light = 1.0 - Math.clamp(1.0 - (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.5), 0.0, 1.0);
        // Full rain takes 5/16 of the light, and full thunder another 5/16. At noon both leave
        // (11/16)^2 ≈ 0.47, so darkening is 5.
        light *= 1.0 - rain * 5.0 / 16.0;
        light *= 1.0 - thunder * 5.0 / 16.0;
        // The cast truncates, so the result runs 0 to 11.
        return (int) ((1.0 - light) * 11.0);
    }

    /** Whether it is dark outside at {@code pos}; never in fixed-time dimensions. */
    public static boolean isDark(Level level, BlockPos pos) {
        // The cutoff at 4 matches isBright, so outside fixed-time dimensions exactly one of the
        // two holds. In fixed time both are false.
        return !level.dimensionType().hasFixedTime() && skyDarken(level, pos) >= 4;
    }

    /** Whether it is bright outside at {@code pos}. */
    public static boolean isBright(Level level, BlockPos pos) {
        return !level.dimensionType().hasFixedTime() && skyDarken(level, pos) < 4;
    }
}
