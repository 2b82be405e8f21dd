/*
 * Starts the game as a client and checks the core's client side. No launch problem may mention the
 * core, the dowsing payload handlers and client settings must be in place, and the conditions HUD
 * layer must sit between camera overlays and crosshair. That layer must draw server-set conditions
 * and vanilla poison with live timers, and the client entry instance must be loaded. Every HUD
 * check reads through the drawn helper, which also proves the Gui itself draws the layer.
 */
package com.melnevex.core.client;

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

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The core's client side, started with --client. */
class CoreClientLaunchTest {

    @Test
    void clientStartsWithDowsingHandlersAndSettings() {
        Launcher launcher = Launcher.start(true);
        // A problem counts against the core if it names the mod id or the core's package; the full
        // list becomes the failure message.
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains("melnevex_core") || p.contains("com.melnevex.core")),
                launcher.problems().toString());
        assertNotNull(RegisterClientPayloadHandlersEvent.handler(DowsingReading.TYPE));
        assertNotNull(RegisterClientPayloadHandlersEvent.handler(DowsingGogglesPayloads.Glow.TYPE));
        // Pulse is checked as a server-bound registration, unlike the two readings, which need
        // client handlers.
        assertNotNull(PayloadRegistrar.registration(DowsingGogglesPayloads.Pulse.TYPE).toServer());
        assertFalse(ConditionConfig.reducedMotion());
        assertTrue(DynamicLightConfig.enabled());
        // Passing null afterwards drops the session override set just above.
        DynamicLightConfig.overrideForSession(false);
        assertFalse(DynamicLightConfig.enabled());
        DynamicLightConfig.overrideForSession(null);
    }

    @Test
    void theConditionHudDrawsEachConditionWithItsTimeLeftInOrderAndCountsDown() {
        Launcher launcher = Launcher.start(true);
        Identifier conditions = Identifier.fromNamespaceAndPath("melnevex_core", "conditions");
        GuiLayer hud = Minecraft.getInstance().gui.layers().get(conditions);
        // Registered above the camera overlays, it is drawn between them and the crosshair.
        List<Identifier> order = List.copyOf(Minecraft.getInstance().gui.layers().keySet());
        assertTrue(order.indexOf(VanillaGuiLayers.CAMERA_OVERLAYS) < order.indexOf(conditions)
                && order.indexOf(conditions) < order.indexOf(VanillaGuiLayers.CROSSHAIR), order.toString());
        // The conditions are the server's: the client's copy of the player is sent them.
        var player = launcher.player();
        long now = player.level().getGameTime();
        Identifier boon = Identifier.fromNamespaceAndPath("melnevex_core", "hud_boon");
        Identifier bane = Identifier.fromNamespaceAndPath("melnevex_core", "hud_bane");
        // At 20 ticks a second, the boon's 200 ticks read 0:10 and the bane's 600 read 0:30. One
        // tick runs first so the client receives them.
        ConditionData.set(player, ConditionList.EMPTY
                .with(Condition.of(boon, Polarity.BOON, Origin.unknown(now), now, 200))
                .with(Condition.of(bane, Polarity.BANE, Origin.unknown(now), now, 600)));
        try {
            launcher.tick(1);
            // A bane comes before a boon that ends sooner (other tests' lasting conditions may follow).
            List<String> shown = drawn(hud);
            // indexOfSubList needs the four texts side by side in this order, so each name must be
            // followed directly by its own time.
            assertTrue(Collections.indexOfSubList(shown, List.of(bane.toString(), "0:30", boon.toString(), "0:10")) >= 0, shown.toString());
            // The client's clock runs with the server's.
            launcher.tick(40);
            shown = drawn(hud);
            // After 40 more ticks, both timers read two seconds less.
            assertTrue(Collections.indexOfSubList(shown, List.of(bane.toString(), "0:28", boon.toString(), "0:08")) >= 0, shown.toString());
        } finally {
            // Clearing the list in finally keeps these conditions off the player even when an
            // assertion fails.
            ConditionData.set(player, ConditionList.EMPTY);
        }
    }

    @Test
    void poisonOnTheServerPlayerShowsOnTheConditionHud() {
        Launcher launcher = Launcher.start(true);
        GuiLayer hud = Minecraft.getInstance().gui.layers().get(Identifier.fromNamespaceAndPath("melnevex_core", "conditions"));
        var player = launcher.player();
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        try {
            launcher.tick(1);
            assertTrue(drawn(hud).contains("effect.minecraft.poison"), drawn(hud).toString());
        } finally {
            player.removeEffect(MobEffects.POISON);
        }
        // No tick runs between removing the effect and this draw, so the HUD must stop showing
        // poison at once.
        assertFalse(drawn(hud).contains("effect.minecraft.poison"));
    }

    /** What the HUD draws, drawn too when the Gui draws its layers. */
    private static List<String> drawn(GuiLayer hud) {
        // Draws the whole Gui and the HUD alone onto separate 320 by 240 canvases. Every text of
        // the lone draw must also appear in the full one, and the lone draw's texts are what comes
        // back.
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor all = new GuiGraphicsExtractor(320, 240);
        mc.gui.extractRenderState(all, mc.getDeltaTracker());
        GuiGraphicsExtractor alone = new GuiGraphicsExtractor(320, 240);
        hud.render(alone, mc.getDeltaTracker());
        assertTrue(all.texts().containsAll(alone.texts()), "the Gui did not draw the HUD: " + all.texts());
        return alone.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
    }

    @Test
    void clientEntryHooksInScreenCapture() {
        // The client entry calls ScreenCapture.init, which stays idle without -Dmelnevex.capture.
        Launcher launcher = Launcher.start(true);
        // The client entry is looked up among the instances made for the core's mod id.
        assertTrue(launcher.instances("melnevex_core").stream().anyMatch(MelneVexCoreClient.class::isInstance));
        assertFalse(ScreenCapture.ENABLED);
    }
}
