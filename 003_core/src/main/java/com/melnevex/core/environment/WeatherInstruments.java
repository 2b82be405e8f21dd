package com.melnevex.core.environment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * What the weather instruments read beyond the local weather itself: the pressure in hPa and its
 * tendency in words, the wind by Beaufort force and compass point, storms on the radar and the drift
 * that steers them (from an installed {@link Radar}), and a log of recent lightning strikes.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class WeatherInstruments {

    /** Standard sea-level pressure in hPa. */
    public static final double STANDARD_HPA = 1013.25;
    /** The wind speed (m/s) of a wind of strength 1, the top of force 12. */
    public static final double FULL_WIND_MS = 32.7;
    /** Strikes kept per level. */
    private static final int STRIKES_KEPT = 256;

    /**
     * Empty until a radar is installed. The atomic reference lets readers on other threads see a
     * radar installed on one thread.
     */
    private static final AtomicReference<Radar> RADAR = new AtomicReference<>();
    /**
     * Weak keys let a level's log go once the level is gone. The map is not thread-safe, so every
     * access holds its lock.
     */
    private static final Map<Level, Deque<Strike>> STRIKES = new WeakHashMap<>();

    /** A source of storms and steering wind, installed by the weather simulation. */
    public interface Radar {
        /** The storms within {@code radius} blocks of {@code (x, z)}, nearest first. */
        List<Storm> storms(Level level, double x, double z, double radius);

        /** The wind that steers storms at {@code (x, z)}, or {@code null} where there is none. */
        @Nullable Steering steering(Level level, double x, double z);
    }

    /**
     * A storm on the radar: its offset from the reader ({@code dx} east, {@code dz} south), its
     * size and axis, how hard it rains and thunders, and its drift in blocks a tick.
     */
    public record Storm(int id, String kind, String stage, double dx, double dz, double radius,
                        double length, double angle, double rain, double thunder, double vx, double vz) {
        /** How far the storm's centre is from the reader. */
        public double distance() {
            return Math.hypot(dx, dz);
        }
    }

    /** The drift that steers storms, in blocks a tick, and whether the place is north of the equator. */
    public record Steering(double vx, double vz, boolean north) {
    }

    /** A lightning strike: where it hit and the game time it struck. */
    public record Strike(double x, double z, long time) {
    }

    /** Installs the radar, replacing any earlier one. */
    public static void install(Radar radar) {
        RADAR.set(radar);
    }

    /** The storms the installed radar sees, or none. */
    public static List<Storm> storms(Level level, double x, double z, double radius) {
        Radar radar = RADAR.get();
        return radar == null ? List.of() : radar.storms(level, x, z, radius);
    }

    /** The steering wind the installed radar reports, or {@code null}. */
    public static @Nullable Steering steering(Level level, double x, double z) {
        Radar radar = RADAR.get();
        return radar == null ? null : radar.steering(level, x, z);
    }

    /** Strikes within {@code radius} blocks of {@code (x, z)} in the last {@code seconds} seconds, newest first. */
    public static List<Strike> strikes(Level level, double x, double z, double radius, int seconds) {
        long now = level.getGameTime();
        List<Strike> out = new ArrayList<>();
        synchronized (STRIKES) {
            Deque<Strike> log = STRIKES.get(level);
            if (log == null) return out;
            for (Strike s : log) {
                // The log is newest first, so the first strike that is too old ends the scan.
                // There are 20 ticks a second, multiplied as long to avoid overflow.
                if (now - s.time() > seconds * 20L) break;
                // Distance is measured across the ground only; height is ignored.
                if (Math.hypot(s.x() - x, s.z() - z) <= radius) out.add(s);
            }
        }
        return out;
    }

    /** Logs a strike. */
    public static void heard(Level level, double x, double z) {
        synchronized (STRIKES) {
            Deque<Strike> log = STRIKES.computeIfAbsent(level, l -> new ArrayDeque<>());
            // Newest strikes go in front and the oldest beyond 256 are dropped.
            log.addFirst(new Strike(x, z, level.getGameTime()));
            while (log.size() > STRIKES_KEPT) log.removeLast();
        }
    }

    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side bolts are logged; client copies of the same bolt are ignored.
        if (event.getEntity() instanceof LightningBolt bolt && !event.getLevel().isClientSide()) {
            heard(event.getLevel(), bolt.getX(), bolt.getZ());
        }
    }

    /** A pressure factor (a fraction of standard) in hPa. */
    public static double hpa(double pressureFactor) {
        // Example: a factor of 1.0 gives 1013.25 hPa, and 0.98 gives about 993.0 hPa.
        return pressureFactor * STANDARD_HPA;
    }

    /** A change of pressure factor in hPa. */
    public static double hpaChange(double tendency) {
        // A tendency is a change of the same factor, so it scales the same way.
        return tendency * STANDARD_HPA;
    }

    /**
     * The compass bearing, in degrees from north (0 to 360), of a direction with {@code dx} east and
     * {@code dz} south; {@code NaN} for no direction.
     */
    public static double bearing(double dx, double dz) {
        // Near-zero vectors have no direction; otherwise atan2 would report noise as due north.
        if (Math.abs(dx) < 1.0E-9 && Math.abs(dz) < 1.0E-9) return Double.NaN;
        // North is -z. Examples: (1, 0) gives 90 (east), (0, 1) gives 180 (south), (-1, 0) gives
        // -90, which becomes 270 (west).
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        return deg < 0 ? deg + 360.0 : deg;
    }

    private static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** The sixteen-point compass name of a bearing in degrees. */
    public static String compass(double degrees) {
        if (Double.isNaN(degrees)) return "-";
        // Any bearing, even a negative one, is folded into 0 to 360 first. Each point spans 22.5°,
        // and the +0.5 centres it. Example: 350° gives 16, which wraps to N; 11.25° lands exactly
        // on NNE.
        int i = (int) Math.floor(((degrees % 360 + 360) % 360) / 22.5 + 0.5) % 16;
        return POINTS[i];
    }

    /** The barometer's words for a pressure change: its direction (-1, 0, 1) and rate (0 steady to 4 very rapid). */
    public enum Tendency {
        /**
         * Each direction and rate pair must be unique for of(). The names become the ids and the
         * words, so renaming one changes the shown text.
         */
        FALLING_VERY_RAPIDLY(-1, 4), FALLING_QUICKLY(-1, 3), FALLING(-1, 2), FALLING_SLOWLY(-1, 1),
        STEADY(0, 0),
        RISING_SLOWLY(1, 1), RISING(1, 2), RISING_QUICKLY(1, 3), RISING_VERY_RAPIDLY(1, 4);

        private final int direction;
        private final int rate;

        Tendency(int direction, int rate) {
            this.direction = direction;
            this.rate = rate;
        }

        public int direction() { return direction; }

        public int rate() { return rate; }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        /** The words, as a forecaster says them. */
        public String words() { return id().replace('_', ' '); }

        /** The tendency of a change in hPa, by the marine forecast's bands (0.1, 1.6, 3.6, 6.0 hPa). */
        public static Tendency of(double changeHpa) {
            double a = Math.abs(changeHpa);
            if (a < 0.1) return STEADY;
            // Example: -2.0 hPa is rate 2, FALLING; +7 hPa is rate 4, RISING_VERY_RAPIDLY.
            int rate = a < 1.6 ? 1 : a < 3.6 ? 2 : a < 6.0 ? 3 : 4;
            for (Tendency t : values()) {
                if (t.rate == rate && t.direction == (changeHpa < 0 ? -1 : 1)) return t;
            }
            return STEADY;
        }
    }

    /**
     * The wind: its Beaufort force, speed (m/s), the bearing it blows from, and the bearing of low
     * pressure (Buys Ballot: with the wind at your back, low lies to the left in the north).
     */
    public record Wind(int beaufort, double speed, double from, double low) {
        /**
         * Upper bounds in m/s of forces 0 to 11. The force is how many bounds the speed reaches,
         * so 32.7 m/s and above is force 12.
         */
        private static final double[] FORCE_MS = {0.5, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};

        /** Still air. */
        public static final Wind CALM = new Wind(0, 0, Double.NaN, Double.NaN);

        /** The wind of the local weather; {@code north} says which hemisphere the place is in. */
        public static Wind of(LocalWeather.Conditions c, boolean north) {
            // Negative strength counts as still air. Example: strength 0.2 gives 6.54 m/s, which
            // passes four bounds and is force 4.
            double speed = Math.max(0, c.wind()) * FULL_WIND_MS;
            int force = 0;
            while (force < FORCE_MS.length && speed >= FORCE_MS[force]) force++;
            // Anything under 0.5 m/s reads as calm.
            if (force == 0) return CALM;
            // The wind blows toward (windX, windZ), so it comes from the opposite way.
            double from = bearing(-c.windX(), -c.windZ());
            // A wind with strength but no direction reads as calm too.
            if (Double.isNaN(from)) return CALM;
            // With the wind at your back you face from + 180, so your left is from + 90 in the
            // north and from - 90 in the south. Example: a north wind puts low to the east in the
            // north.
            double low = ((from + (north ? 90 : -90)) % 360 + 360) % 360;
            return new Wind(force, speed, from, low);
        }

        public boolean calm() {
            return beaufort == 0;
        }

        /** The Beaufort force as an id, {@code "0"} to {@code "12"}. */
        public String id() {
            return Integer.toString(beaufort);
        }
    }

    private WeatherInstruments() {
    }
}
