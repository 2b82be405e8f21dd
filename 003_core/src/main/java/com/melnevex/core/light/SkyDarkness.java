package com.melnevex.core.light;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * How far a level's sky is darkened below full brightness at a position, through a replaceable
 * {@link Source}.
 */
public final class SkyDarkness {

    /** The level's own sky darkening, the same at every position. */
    public static final Source GLOBAL = (level, x, y, z) -> level.getSkyDarken();

    /**
     * Volatile so a source installed on one thread is used by later calls on every thread.
     */
    private static volatile Source source = GLOBAL;

    private SkyDarkness() {
    }

    /** Installs the source; {@code null} is rejected. */
    public static void install(Source darkness) {
        source = Objects.requireNonNull(darkness);
    }

    /** How much the sky at {@code pos} is darkened. */
    public static int at(Level level, BlockPos pos) {
        return source.skyDarkenAt(level, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Sky light at {@code pos} minus {@link #at}, never below zero. */
    public static int daylight(Level level, BlockPos pos) {
        // Brightness 15 with darkness 11 gives 4; darkness above the light gives 0, not a
        // negative.
        return Math.max(level.getBrightness(LightLayer.SKY, pos) - at(level, pos), 0);
    }

    @FunctionalInterface
    public interface Source {

        /**
         * An installed source may vary by position, unlike GLOBAL.
         */
        int skyDarkenAt(Level level, int x, int y, int z);
    }
}
