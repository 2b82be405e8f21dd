/*
 * Keeps the most recent narrator readout in static client state and draws it as a fading HUD
 * panel. show is fed from the readout payload handler on the client thread and stores the lines
 * and an expiry in game ticks. render runs each frame, computes a fade from shownAt and until, and
 * hands off to draw. clear empties the state on expiry or logout.
 */
package com.melnevex.magic.school.eldritch.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.eldritch.EldritchNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The narrator's panel, shown on the HUD for as long as the last readout lasts.
 */
public final class GlimpseOverlay {

    private static final int WIDTH = 170;
    private static final int PAD = 5;

    /**
     * Shared by show, render and clear; an empty list means nothing is drawn.
     */
    private static List<Component> lines = List.of();
    /**
     * Game tick at which the readout expires; -1 marks nothing shown, so the next show always
     * counts as a fresh appearance.
     */
    private static long until = -1L;
    private static long shownAt;

    private GlimpseOverlay() {
    }

    static void show(final EldritchNetwork.Readout readout) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        final long now = mc.level.getGameTime();
        // shownAt restarts only if the previous readout has already expired, so a readout
        // replacing a visible one does not fade in again.
        shownAt = until < now ? now : shownAt;
        lines = readout.lines();
        until = now + readout.ticks();
    }

    static void clear() {
        lines = List.of();
        until = -1L;
    }

    public static List<Component> lines() {
        return lines;
    }

    static void render(final GuiGraphicsExtractor g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();
        if (lines.isEmpty() || mc.level == null || mc.gui.hud.isHidden() || mc.gui.screen() != null) {
            return;
        }
        final float now = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
        if (now > until) {
            clear();
            return;
        }
        // Fades in and out over five ticks.
        final float a = Math.clamp(Math.min((now - shownAt) / 5F, (until - now) / 5F), 0F, 1F);
        // The alpha is the smaller of the fade-in and fade-out ramps: for a 40-tick readout shown
        // at tick 100, a is 0.5 at 102.5 and again at 137.5. Near-zero values skip drawing.
        if (a <= 0.02F) {
            return;
        }
        draw(g, mc.font, lines, a);
    }

    /**
     * Drawn at the right edge, centred vertically, under an eyebrow title; the first row is
     * the brighter one.
     */
    public static void draw(final GuiGraphicsExtractor g, final Font font, final List<Component> rows, final float alpha) {
        // Height is padding, a 12-pixel title row and 10 per row, so three rows give 52; the panel
        // sits 6 pixels from the right and at least 6 from the top.
        final int h = PAD * 2 + 12 + rows.size() * 10;
        final int x = g.guiWidth() - WIDTH - 6;
        final int y = Math.max(6, g.guiHeight() / 2 - h / 2);

        Ui.chamfer(g, x, y, WIDTH, h, 2, Ui.alpha(0xFF0E0C0A, 0.85F * alpha));
        Ui.chamfer(g, x + 1, y + 1, WIDTH - 2, h - 2, 2, Ui.alpha(0xFF1C1915, 0.85F * alpha));

        final String word = Component.translatable("gui.melnevex_magic.glimpse.title")
                .getString()
                .toUpperCase(Locale.ROOT);
        Ui.eyebrow(g, font, word, x + PAD, y + PAD, Ui.alpha(School.ELDRITCH.accent(), alpha));

        int ty = y + PAD + 12;
        for (int i = 0; i < rows.size(); i++) {
            final int color = i == 0 ? 0xFFF1E6D0 : 0xFFCDBFA5;
            g.text(font, Ui.clip(font, rows.get(i).getString(), WIDTH - PAD * 2), x + PAD, ty, Ui.alpha(color, alpha), false);
            ty += 10;
        }
    }
}
