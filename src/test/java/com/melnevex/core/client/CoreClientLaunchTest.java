package com.melnevex.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.condition.ConditionList;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.client.light.DynamicLightConfig;
import com.melnevex.core.material.DowsingGogglesPayloads;
import com.melnevex.core.material.DowsingReading;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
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
    void theConditionHudDrawsEachConditionWithItsTimeLeftInOrder() {
        Launcher launcher = Launcher.start(true);
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        launcher.modBus("melnevex_core").post(layers);
        GuiLayer hud = layers.layers().get(Identifier.fromNamespaceAndPath("melnevex_core", "conditions"));
        LocalPlayer player = Minecraft.getInstance().player;
        long now = player.level().getGameTime();
        Identifier boon = Identifier.fromNamespaceAndPath("melnevex_core", "hud_boon");
        Identifier bane = Identifier.fromNamespaceAndPath("melnevex_core", "hud_bane");
        ConditionData.set(player, ConditionList.EMPTY
                .with(Condition.of(boon, Polarity.BOON, Origin.unknown(now), now, 200))
                .with(Condition.of(bane, Polarity.BANE, Origin.unknown(now), now, 600)));
        try {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
            hud.render(g, null);
            // A bane comes before a boon that ends sooner.
            assertEquals(List.of(bane.toString(), "0:30", boon.toString(), "0:10"),
                    g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList());
        } finally {
            ConditionData.set(player, ConditionList.EMPTY);
        }
    }

    @Test
    void clientEntryHooksInScreenCapture() {
        // The client entry calls ScreenCapture.init, which stays idle without -Dmelnevex.capture.
        Launcher launcher = Launcher.start(true);
        assertTrue(launcher.instances("melnevex_core").stream().anyMatch(MelneVexCoreClient.class::isInstance));
        assertFalse(ScreenCapture.ENABLED);
    }
}
