package com.melnevex.environment.client.body;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.environment.body.BodyProvider;

import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/// A dark vignette closing in from the screen edges, driven by the stored body conditions.
///
/// It fades in and out rather than appearing at once.
@EventBusSubscriber(modid = "melnevex_environment", value = Dist.CLIENT)
public final class BodyOverlay {

    private BodyOverlay() {}

    /// The eased alpha actually on screen, kept across frames so the overlay fades toward its target.
    private static float shown;

    /// The previous frame's time, in nanoseconds; 0 before the first frame.
    private static long lastNanos;

    @SubscribeEvent
    public static void layers(final RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                Identifier.fromNamespaceAndPath("melnevex_environment", "body_vignette"), BodyOverlay::render);
    }

    /// How dark to go: the worst vignette among the stored body conditions, or zero.
    ///
    ///@param player the wearer
    ///@return 0..1
    static float target(final LocalPlayer player) {
        float dark = 0.0f;
        for (final Condition c : ConditionData.get(player).stored()) {
            // Only conditions from the body provider count; a condition with no provider is
            // skipped as well.
            if (!c.provider().equals(Optional.of(BodyProvider.ID))) continue;
            dark = Math.max(dark, c.data().getFloatOr("vignette", 0.0f));
        }
        return Math.clamp(dark, 0.0f, 1.0f);
    }

    static void render(final GuiGraphicsExtractor g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();

        // Own wall-clock frame time, capped at a quarter second.
        final long now = System.nanoTime();
        // The first frame has no earlier time to compare, so it advances by zero. The cap keeps a
        // long pause, such as a stalled frame, from making the fade jump in one step.
        final float dt = lastNanos == 0L ? 0.0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        // Hidden along with the HUD.
        final LocalPlayer player = mc.player;
        // The target drops to zero with no player or with the HUD hidden, so the overlay fades out
        // instead of vanishing.
        final float target = player == null || mc.gui.hud.isHidden() ? 0.0f : target(player);

        shown = Ui.approach(shown, target, 2.0f, dt);
        // Below 1% alpha nothing is drawn, but the eased value has already been stored, so the
        // fade resumes from the right place.
        if (shown < 0.01f) return;

        final int w = g.guiWidth(), h = g.guiHeight();
        // At full darkness the edge alpha is 230 of 255, never fully opaque; the clear colour has
        // the same black with alpha 0.
        final int edge = Ui.withAlpha(0x00_000000, Math.round(230f * shown));
        final int clear = 0x00_000000;

        // The bands grow deeper as the overlay darkens.
        final int bandY = Math.round(h * (0.18f + 0.22f * shown));
        final int bandX = Math.round(w * (0.14f + 0.20f * shown));

        // Top, bottom, left and right edges, each fading toward the centre.
        g.fillGradient(0, 0, w, bandY, edge, clear);
        g.fillGradient(0, h - bandY, w, h, clear, edge);
        Ui.hGradient(g, 0, 0, bandX, h, edge, clear);
        Ui.hGradient(g, w - bandX, 0, bandX, h, clear, edge);
    }
}
