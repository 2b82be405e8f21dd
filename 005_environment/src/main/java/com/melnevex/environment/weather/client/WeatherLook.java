package com.melnevex.environment.weather.client;

/**
 * The look of the weather, gathered in one place so it can be tuned without touching the
 * machinery: pure curves for lean, fall, wander, whiteout and fog.
 */
public final class WeatherLook {
    /** Rain's full wind lean, blocks sideways per block fallen. */
    public static final float RAIN_LEAN = 0.6f;
    /** Snow's full wind lean outside a blizzard. */
    public static final float SNOW_LEAN = 1.0f;
    /** Snow's lean inside a full blizzard. */
    public static final float BLIZZARD_LEAN = 1.6f;
    /** The most lean shown while calm is on. */
    public static final float CALM_LEAN = 0.35f;

    /** How far a full whiteout lets the view reach, in blocks. */
    public static final float WHITEOUT_VIEW = 24.0f;

    /** Heavy-snow strength, 0..1. */
    public static final float HEAVY_SNOW = 0.3f;

    /** Snow's base fall per tick. */
    public static final float SNOW_FALL = 1.0f / 512.0f;

    /** Added fall at a full blizzard. */
    public static final float BLIZZARD_FALL = 0.06f;

    /** Lateral wander of calm snow, per tick. */
    public static final float SNOW_WANDER = 0.01f;

    /** Share of blizzard fall and snow wander kept while calm is on. */
    public static final float CALM_SPEED = 0.4f;

    /** The whiteout's blue-white tint, per channel. */
    private static final float[] TINT = {0.93f, 0.96f, 1.0f};

    private WeatherLook() {}

    /** Rain's wind lean in blocks per block fallen, capped at {@link #CALM_LEAN} while calm. */
    public static float rainLean(float wind, boolean calm) {
        float lean = RAIN_LEAN * PrecipitationField.smooth(0.15f, 0.9f, wind);
        return calm ? Math.min(lean, CALM_LEAN) : lean;
    }

    /** Snow's wind lean in blocks per block fallen, leaning further as a blizzard builds. */
    public static float snowLean(float wind, float blizzard, boolean calm) {
        float lean = SNOW_LEAN * PrecipitationField.smooth(0.10f, 0.7f, wind);
        // Blends toward the blizzard lean: wind lean 0.5 at blizzard 0.5 gives 0.5 + (1.6 - 0.5) *
        // 0.5 = 1.05.
        lean += (BLIZZARD_LEAN - lean) * Math.clamp(blizzard, 0.0f, 1.0f);
        // The calm cap is applied last, so even a full blizzard leans at most 0.35.
        return calm ? Math.min(lean, CALM_LEAN) : lean;
    }

    /** Blizzard strength, 0-1: heavy precipitation times strong wind. */
    public static float blizzard(float precipitation, float wind) {
        return PrecipitationField.smooth(0.35f, 0.65f, precipitation)
                * PrecipitationField.smooth(0.54999995f, 0.85f, wind);
    }

    /** Snow's fall per tick at the given blizzard strength. */
    public static float snowFall(float blizzard, boolean calm) {
        float fall = BLIZZARD_FALL * Math.clamp(blizzard, 0.0f, 1.0f);
        // The base fall is never slowed by calm; only the blizzard's added fall is scaled.
        return SNOW_FALL + (calm ? fall * CALM_SPEED : fall);
    }

    /** Lateral wander of a snowflake: fades as a blizzard builds, slower while calm. */
    public static float snowWander(float blizzard, boolean calm) {
        float wander = SNOW_WANDER * (1.0f - Math.clamp(blizzard, 0.0f, 1.0f));
        return calm ? wander * CALM_SPEED : wander;
    }

    /** The sheet's bottom anchor: zero, held between {@code bottom} and {@code top}. */
    public static float anchor(float bottom, float top) {
        // Clamp takes the value first, so this is 0 held inside bottom..top: a sheet spanning
        // 5..20 anchors at 5.
        return Math.clamp(0.0f, bottom, top);
    }

    /** The whiteout's strength, 0-1, from precipitation and wind; zero without snow. */
    public static float whiteout(float precipitation, float wind, boolean snow) {
        if (!snow) return 0.0f;
        // Heavy snow alone reaches at most 0.3, a light haze; only a blizzard drives the whiteout
        // toward 1.
        return Math.max(blizzard(precipitation, wind),
                HEAVY_SNOW * PrecipitationField.smooth(0.45f, 0.95f, precipitation));
    }

    /** How open a cell is to the sky, 0-1, from its sky light: none at 8 or below, full at 15. */
    public static float exposure(int skyLight) {
        return Math.clamp((skyLight - 8) / 7.0f, 0.0f, 1.0f);
    }

    /**
     * The fog end a whiteout of strength {@code w} wants, given the distance vanilla's own fog
     * would use. Never farther than vanilla's; at full strength it reaches {@link #WHITEOUT_VIEW}.
     */
    public static float fogEnd(float w, float vanillaEnd) {
        // A zero or negative vanilla end would divide by zero below, so it passes through
        // untouched.
        if (w <= 0.0f || vanillaEnd <= 0.0f) return vanillaEnd;
        // Blends the reciprocals so visibility falls smoothly: vanilla 192 at w 0.5 gives 1 /
        // (0.5/192 + 0.5/24) which is about 42.7 blocks.
        float veil = 1.0f / ((1.0f - Math.min(w, 1.0f)) / vanillaEnd + Math.min(w, 1.0f) / WHITEOUT_VIEW);
        return Math.min(vanillaEnd, veil);
    }

    /** Fog start at the whiteout end: close enough that the wall reads as a wall. */
    public static float fogStart(float vanillaStart, float end) {
        // Start sits at a quarter of the end at most: an end of 24 starts fog by 6 blocks.
        return Math.min(vanillaStart, end * 0.25f);
    }

    /**
     * Lift {@code rgb} (0..1 per channel) toward a blue-white grey of its own luminance,
     * blended by {@code w} up to 85%.
     */
    public static void whiten(float w, float[] rgb) {
        if (w <= 0.0f) return;
        float luma = 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
        // The small lift keeps a dark night sky from whitening to pure black.
        float grey = Math.min(1.0f, luma * 1.05f + 0.03f);
        float mix = Math.clamp(w, 0.0f, 1.0f) * 0.85f;
        for (int i = 0; i < 3; i++) {
            // Each channel is capped at 1 after tinting, so blue stays within range while red and
            // green drop slightly.
            rgb[i] += (Math.min(1.0f, grey * TINT[i]) - rgb[i]) * mix;
        }
    }
}
