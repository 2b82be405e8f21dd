/*
 * Defines the client-side weather settings as a NeoForge config spec and turns them into values
 * the renderer and sound code can use directly. The static block builds the spec once, and
 * register attaches it to the mod container together with a config screen. The getters turn each
 * stored integer percentage into a 0..1 fraction. Until the spec is loaded, or if reading a value
 * throws IllegalStateException, every getter returns the same default the spec defines.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.core.client.condition.ConditionConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * Player-facing weather tuning, client side: flash brightness, whiteout strength, density,
 * volume and thunder subtitles. The percentages read as 0..1 fractions, falling back to their
 * defaults while the config is not loaded.
 */
public final class WeatherClientConfig {
    /**
     * Built last in the static block, after every value has been defined on the same builder, so
     * it covers all five settings; the getters ask it whether the config is loaded before reading
     * any value.
     */
    private static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue FLASH;
    private static final ModConfigSpec.IntValue WHITEOUT;
    private static final ModConfigSpec.IntValue DENSITY;
    private static final ModConfigSpec.IntValue VOLUME;
    private static final ModConfigSpec.EnumValue<ThunderSubtitles> SUBTITLES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each define fixes the key, default and range; the fallback each getter passes to percent
        // repeats the default here, so both must change together or the unloaded and loaded
        // defaults will differ.
        FLASH = builder.comment(
                        "How bright lightning makes the sky, as a percentage of vanilla's flash. 0 turns it off.",
                        "Each bolt flashes once and softly, never more than three times a second; Hide Sky Flashes wins.")
                .translation("melnevex_environment.configuration.skyFlashBrightness")
                .defineInRange("skyFlashBrightness", 60, 0, 100);
        WHITEOUT = builder.comment(
                        "How far a blizzard closes in the view, as a percentage: 100 sees 24 blocks in a full whiteout, 0 never fogs.")
                .translation("melnevex_environment.configuration.whiteoutStrength")
                .defineInRange("whiteoutStrength", 100, 0, 100);
        // The lower bound of 10 means density() never drops below 0.1 once the config is loaded.
        DENSITY = builder.comment(
                        "How many rain and snow columns and splashes draw, as a percentage. Lower is lighter on the frame rate.")
                .translation("melnevex_environment.configuration.weatherDensity")
                .defineInRange("weatherDensity", 100, 10, 100);
        VOLUME = builder.comment(
                        "How loud rain, snow and wind are, as a percentage, under the Weather volume slider. Thunder keeps its own.")
                .translation("melnevex_environment.configuration.weatherVolume")
                .defineInRange("weatherVolume", 100, 0, 100);
        SUBTITLES = builder.comment(
                        "What a thunder subtitle says (with Subtitles on): BRIEF \"Thunder, 6 s, NW\";",
                        "FULL adds the distance in blocks; PLAIN is vanilla's \"Thunder roars\".")
                .translation("melnevex_environment.configuration.thunderSubtitles")
                .defineEnum("thunderSubtitles", ThunderSubtitles.BRIEF);
        // Must come after every define call; a value defined after build would not be part of
        // SPEC.
        SPEC = builder.build();
    }

    /** The three thunder-subtitle depths, in config-screen order. */
    public enum ThunderSubtitles implements TranslatableEnum {
        BRIEF, FULL, PLAIN;

        @Override
        public Component getTranslatedName() {
            // The key is built from the lower-cased constant name, so FULL becomes
            // "melnevex_environment.configuration.thunderSubtitles.full".
            return Component.translatable("melnevex_environment.configuration."
                    + "thunderSubtitles." + name().toLowerCase(Locale.ROOT));
        }
    }

    private WeatherClientConfig() {}

    /**
     * If no container has the id "melnevex_environment", nothing is registered and every getter
     * keeps returning its default.
     */
    static void register() {
        ModList.get().getModContainerById("melnevex_environment").ifPresent(container -> {
            container.registerConfig(ModConfig.Type.CLIENT, SPEC);
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) ConfigurationScreen::new);
        });
    }

    /** Flash brightness 0..1, already scaled; zero while vanilla's Hide Lightning Flashes is on. */
    public static float flashBrightness() {
        // The vanilla option is checked before the slider, so it wins even when the brightness is
        // set to 100.
        if (Minecraft.getInstance().options.hideLightningFlash().get()) {
            return 0;
        }
        return percent(FLASH, 60);
    }

    /** Whiteout strength multiplier 0..1. */
    public static float whiteoutStrength() {
        return percent(WHITEOUT, 100);
    }

    /** Column/splash density multiplier 0..1. */
    public static float density() {
        return percent(DENSITY, 100);
    }

    /** Weather volume multiplier 0..1. */
    public static float volume() {
        return percent(VOLUME, 100);
    }

    /**
     * Follows the same guard as percent and falls back to BRIEF, the default defined for this
     * setting.
     */
    public static ThunderSubtitles thunderSubtitles() {
        try {
            return SPEC.isLoaded() ? SUBTITLES.get() : ThunderSubtitles.BRIEF;
        } catch (IllegalStateException e) {
            return ThunderSubtitles.BRIEF;
        }
    }

    /** True while the core's Reduced Motion setting is on. */
    public static boolean calm() {
        return ConditionConfig.reducedMotion();
    }

    /**
     * Worked example: a loaded value of 35 returns 0.35, and while the spec is unloaded
     * flashBrightness passes 60 and gets 0.6.
     */
    private static float percent(net.neoforged.neoforge.common.ModConfigSpec.IntValue value, int fallback) {
        int v;
        try {
            v = SPEC.isLoaded() ? value.getAsInt() : fallback;
        } catch (IllegalStateException e) {
            v = fallback;
        }
        // Dividing by the float 100.0F keeps the fraction; integer division would turn anything
        // below 100 into 0.
        return v / 100.0F;
    }
}
