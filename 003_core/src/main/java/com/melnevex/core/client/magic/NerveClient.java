/*
 * Watches the local player's nerve state on every client tick and draws an overwhelmed overlay
 * above the vanilla camera overlays. The tick handler compares the met flag with its value from
 * the previous tick, so the first-dusk toast appears only when met turns from false to true while
 * the system is enabled. The overlay eases a shared strength value toward on or off using
 * wall-clock time between draws. Logging out clears the remembered flag and the strength.
 */
package com.melnevex.core.client.magic;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiToast;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/** Client side of the nerve system: the first-dusk toast and the overwhelmed overlay. */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class NerveClient {
    /** Client-tick edge detector for the first crossing into dusk. */
    private static @Nullable Boolean lastMet;
    /**
     * Overlay strength from 0 to 1, carried between frames and reset to 0 on logout.
     */
    private static float episode;
    /**
     * System.nanoTime of the previous overlay draw; 0 means no earlier draw, so the first frame
     * gets a step of 0.
     */
    private static long lastFrame;

    private NerveClient() {}

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(
                VanillaGuiLayers.CAMERA_OVERLAYS,
                Identifier.fromNamespaceAndPath("melnevex_core", "nerve_overwhelmed"),
                (g, delta) -> overwhelmed(g));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.hasData(NerveSync.TYPE)) {
            return;
        }
        boolean met = Nerve.state(player).met();
        // A null lastMet, as on the first tick after logging in, never counts as a crossing, so a
        // player who has already met dusk sees no toast.
        if (Boolean.FALSE.equals(lastMet) && met && Nerve.state(player).enabled()) {
            firstDusk();
        }
        lastMet = met;
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lastMet = null;
        episode = 0f;
    }

    /** Shown when the met flag turns on while the system is enabled. */
    private static void firstDusk() {
        UiToast.show(new UiToast(
                        Component.translatable("nerve.melnevex_core.toast.eyebrow"),
                        Component.translatable("nerve.melnevex_core.toast.title"),
                        Component.translatable("nerve.melnevex_core.toast.detail"),
                        NerveMeter.COLOR)
                .icon(new ItemStack(Items.TORCH))
                .time(9000));
    }

    private static void overwhelmed(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        long now = System.nanoTime();
        // The step is capped at 0.25 s, so after a 2 s stall the easing advances as if only a
        // quarter second had passed.
        float dt = lastFrame == 0L ? 0f : Math.min(0.25f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        boolean on = player != null
                && !mc.gui.hud.isHidden()
                && com.melnevex.core.magic.Nerve.overwhelmed(player);
        boolean calm = ConditionConfig.reducedMotion();
        // Reduced motion snaps the effect to its on/off ends instead of easing.
        episode = calm ? (on ? 1f : 0f) : Ui.approach(episode, on ? 1f : 0f, on ? 2.5f : 1.6f, dt);
        if (episode <= 0.01f) {
            return;
        }
        // With screen effects turned off, only a thin border is drawn.
        float distortion = (float) mc.options.screenEffectScale().get().doubleValue();
        if (distortion <= 0.01f) {
            // Alpha scales with strength: at episode 0.5 the border is drawn at 0.3 alpha.
            int c = Ui.alpha(0xFF101418, 0.6f * episode);
            int w = g.guiWidth();
            int h = g.guiHeight();
            g.fill(0, 0, w, 3, c);
            g.fill(0, h - 3, w, h, c);
            // The side strips span from 3 to h - 3, so they do not overlap the top and bottom
            // strips at the corners.
            g.fill(0, 3, 3, h - 3, c);
            g.fill(w - 3, 3, w, h - 3, c);
            return;
        }
        // The vignette is scaled by the screen-effect setting, so episode 1 with the setting at
        // 0.5 draws at half strength.
        NerveMeter.vignette(g, g.guiWidth(), g.guiHeight(), episode * distortion);
    }
}
