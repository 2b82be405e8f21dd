package com.melnevex.core.client.light;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * Whether held and carried lights light the world around them. The client config
 * ({@code melnevex_core-dynamic_lights.toml}) decides, unless the system property
 * {@value #PROPERTY} fixes it for the run, or a probe overrides it for the session.
 */
public final class DynamicLightConfig {
    /** Set to {@code true} or {@code false} to fix the option for the run. */
    public static final String PROPERTY = "melnevex.dynamic_lights";

    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue ENABLED;

    /**
     * volatile, so a session override set on one thread is seen by readers on others.
     */
    private static volatile @Nullable Boolean session;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment("Light the world around held torches, lanterns and glowing mobs.")
                .translation("melnevex_core.configuration.dynamicLights")
                .define("enabled", true);
        SPEC = builder.build();
    }

    private DynamicLightConfig() {
    }

    /** Whether the system property fixes the option. */
    public static boolean fixedByProperty() {
        return System.getProperty(PROPERTY) != null;
    }

    /** Overrides the option until the game closes; {@code null} goes back to the config. */
    public static void overrideForSession(@Nullable Boolean on) {
        session = on;
    }

    /** Whether dynamic lights are on now. */
    public static boolean enabled() {
        // When the property is set it wins. Any value other than "true", in any case, reads as
        // off.
        if (fixedByProperty()) return Boolean.getBoolean(PROPERTY);
        Boolean s = session;
        if (s != null) return s;
        try {
            // Before the config is loaded, the option counts as on, the same as its default.
            return !SPEC.isLoaded() || ENABLED.get();
        } catch (IllegalStateException e) {
            // The config can throw when read at the wrong time; the option then counts as on.
            return true;
        }
    }
}
