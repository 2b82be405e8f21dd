package com.melnevex.core.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.light.DynamicLightConfig;
import com.melnevex.core.material.DowsingGogglesPayloads;
import com.melnevex.core.material.DowsingReading;

import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The core's client side, started with --client. */
class CoreClientLaunchTest {

    @Test
    void clientStartsWithDowsingHandlersAndSettings() {
        Launcher launcher = Launcher.start(true);
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains("melnevex_core") || p.contains("com.melnevex.core")),
                launcher.problems().toString());
        assertNotNull(RegisterClientPayloadHandlersEvent.handler(DowsingReading.TYPE));
        assertNotNull(RegisterClientPayloadHandlersEvent.handler(DowsingGogglesPayloads.Glow.TYPE));
        assertNotNull(PayloadRegistrar.registration(DowsingGogglesPayloads.Pulse.TYPE).toServer());
        assertFalse(ConditionConfig.reducedMotion());
        assertTrue(DynamicLightConfig.enabled());
        DynamicLightConfig.overrideForSession(false);
        assertFalse(DynamicLightConfig.enabled());
        DynamicLightConfig.overrideForSession(null);
    }

    @Test
    void clientEntryHooksInScreenCapture() {
        // The client entry calls ScreenCapture.init, which stays idle without -Dmelnevex.capture.
        Launcher launcher = Launcher.start(true);
        assertTrue(launcher.instances("melnevex_core").stream().anyMatch(MelneVexCoreClient.class::isInstance));
        assertFalse(ScreenCapture.ENABLED);
    }
}
