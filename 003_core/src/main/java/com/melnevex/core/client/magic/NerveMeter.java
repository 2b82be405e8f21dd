package com.melnevex.core.client.magic;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveMath;
import com.melnevex.core.nerve.NerveSync;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Drawing and text helpers for the nerve meter; placement is left to the screens that use them.
 */
public final class NerveMeter {
    /** The meter's accent colour. */
    public static final int COLOR = 0xFF5ED0B4;

    private NerveMeter() {}

    /** Whether the meter is shown: the system is enabled and the player has met it. */
    public static boolean shown(Player player) {
        return player.hasData(NerveSync.TYPE) && Nerve.state(player).enabled() && Nerve.state(player).met();
    }

    /** Whether the nerve system is enabled, without the met gate. */
    public static boolean enabled(Player player) {
        return player.hasData(NerveSync.TYPE) && Nerve.state(player).enabled();
    }

    /**
     * A bar drawn by {@link UiBar} with a tick at every band cut, optionally filling from the right.
     */
    public static void bar(
            GuiGraphicsExtractor g,
            int x,
            int y,
            int w,
            int h,
            UiValue anim,
            float value,
            float max,
            boolean fromRight) {
        anim.update(value);
        // This bar never flashes.
        anim.flash = 0f;
        UiBar.draw(g, x, y, w, h, anim, max, COLOR, fromRight, 0f, false, max * 2, 0);
        for (int cut : NerveMath.CUTS) {
            // Cuts are percentages of the bar width; a cut of 25 on a 100-pixel bar lands at
            // offset 25.
            int off = Math.round(w * cut / 100f);
            // Filling from the right, ticks are measured from the right edge so they stay under
            // the same values.
            int cx = fromRight ? x + w - off : x + off;
            g.fill(cx, y, cx + 1, y + h, 0xFF15130F);
        }
    }

    /** The points value together with the band's name. */
    public static Component valueAndBand(int points, NerveBand band) {
        return Component.translatable("nerve.melnevex_core.hud", points, Component.translatable(band.langKey()));
    }

    /** The rate of change per minute, signed and with one decimal. */
    public static Component rate(float perMinute) {
        // Compare the value that will be displayed, so a change too small to show reads as none.
        if (Math.round(perMinute * 10) == 0) return Component.translatable("nerve.melnevex_core.rate.none");
        return Component.translatable(
                "nerve.melnevex_core.rate",
                // Typographic minus sign instead of a hyphen.
                String.format(Locale.ROOT, "%+.1f", perMinute).replace('-', '\u2212'));
    }

    public static int rateColor(float perMinute) {
        // Uses the same tenth rounding as rate, so the colour matches the shown text.
        int q = Math.round(perMinute * 10);
        return q < 0 ? 0xFFFF6B2C : q > 0 ? 0xFF9BE34A : 0xFFA0937D;
    }

    /** A small eye badge on a dark plate. */
    public static void badge(GuiGraphicsExtractor g, int x, int y, NerveBand band, boolean reducedMotion) {
        g.fill(x, y, x + 13, y + 11, 0xFF0E0C0A);
        // The plate is 13 by 11 so an 11 by 7 eye at scale 1 sits inside it with a margin.
        NerveEye.draw(g, x + 1, y + 2, 1, band, 0xFF231F1B, reducedMotion);
    }

    /**
     * The overwhelmed edge: static bands drawn inward from the screen border, fading toward the centre.
     */
    static void vignette(GuiGraphicsExtractor g, int width, int height, float strength) {
        if (strength <= 0.01f) return;
        int bands = 14;
        // Each band is 1/40 of the shorter screen side thick, but never less than 2 pixels.
        int step = Math.max(2, Math.min(width, height) / 40);
        for (int i = 0; i < bands; i++) {
            // Alpha falls off as the square of the remaining fraction, from 0.55 times strength at
            // the edge toward 0 at the fourteenth band.
            float a = strength * 0.55f * (1f - i / (float) bands) * (1f - i / (float) bands);
            int c = Ui.alpha(0xFF06070A, a);
            int o = i * step;
            int n = o + step;
            g.fill(o, o, width - o, n, c);
            g.fill(o, height - n, width - o, height - o, c);
            // Side strips run only between top and bottom strips so no overlap darkens the
            // corners.
            g.fill(o, n, n, height - n, c);
            g.fill(width - n, n, width - o, height - n, c);
        }
    }
}
