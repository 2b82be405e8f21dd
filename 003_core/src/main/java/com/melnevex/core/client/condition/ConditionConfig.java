package com.melnevex.core.client.condition;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The core's client settings that every HUD honours: Reduced Motion, which makes badges, banners
 * and feeds appear and move without animation. Saved in {@code melnevex_core-client.toml}.
 */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class ConditionConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue REDUCED_MOTION;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        REDUCED_MOTION = builder.comment(
                        "Show HUD badges, banners and feeds without sliding, fading or pulsing.")
                .translation("melnevex_core.configuration.reducedMotion")
                .define("reducedMotion", false);
        // The spec is built only after every value is defined on the builder.
        SPEC = builder.build();
    }

    private ConditionConfig() {
    }

    @SubscribeEvent
    static void construct(FMLConstructModEvent event) {
        // Queued to run on the main thread after the parallel construction events, not inside
        // them.
        event.enqueueWork(() -> {
            ModContainer container = event.getContainer();
            container.registerConfig(ModConfig.Type.CLIENT, SPEC, "melnevex_core-client.toml");
        });
    }

    /** True while Reduced Motion is on; off until the config has loaded. */
    public static boolean reducedMotion() {
        // get() can throw before the file is loaded. The isLoaded check and the catch both fall
        // back to off.
        try {
            return SPEC.isLoaded() && REDUCED_MOTION.get();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
