package com.melnevex.core.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Horizontal gauge bar: recessed track, fill with a hatched ghost
 * of the trailing value and a flash on change. Fill grows from the left, or from right
 * to left ({@code fromRight}).
 */
public final class UiBar {

    private UiBar() {}

    /** Short label (e.g. "G", "P") on a dark plate centered at {@code cx}. */
    public static void label(GuiGraphicsExtractor g, Font font, Component label, int cx, int y, int color) {
        int w = font.width(label) + 5;
        int x = cx - w / 2;
        g.fill(x, y - 2, x + w, y + 9, 0xFF0E0C0A);
        g.text(font, label, x + 3, y, color, false);
    }

    /**
     * Bar at {@code [x, x+w, y, y+h]}. With {@code lowGlow > 0} the outline blinks in
     * the accent color.
     * The ghost part between {@code shown} and {@code ghost} is hatched, so a draining
     * resource is seen at once. With {@code sheen}, a bright chunk
     * slides over the fill.
     * {@code tickEvery} draws dark divider lines every that many units; when unset or
     * closer than 3px, dividers fall back to every 6px.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h,
                            UiValue value, float max, int accent, boolean fromRight,
                            float lowGlow, boolean sheen, float tickEvery, int border) {
        int edge = border != 0 ? border : 0xFF0E0C0A;
        if (lowGlow > 0 && Ui.beat(1.2f)) edge = accent;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, edge);
        g.fill(x, y, x + w, y + h, 0xFF15130F);

        // A tiny floor keeps a zero or negative max from dividing by zero. The ratios are then
        // clamped to 0..1.
        float safeMax = Math.max(0.0001f, max);
        int fw = Math.round(w * Math.clamp(value.shown / safeMax, 0f, 1f));
        int gw = Math.round(w * Math.clamp(value.ghost / safeMax, 0f, 1f));

        // Hatching appears only while the ghost trails above the shown value. It sits just past
        // the fill, on the side the fill grows from.
        if (gw > fw) {
            int gx = fromRight ? x + w - gw : x + fw;
            Ui.hatch(g, gx, y, gw - fw, h, Ui.alpha(Ui.mix(accent, 0xFFFFFFFF, 0.3f), 0.7f), 3);
        }
        if (fw > 0) {
            int fx = fromRight ? x + w - fw : x;
            // Below a flash of 0.3 the fill stays plain accent, so a fading flash ends in a step
            // rather than a long tail.
            int fill = value.flash > 0.3f ? Ui.mix(accent, 0xFFFFFFFF, 0.35f * value.flash) : accent;
            g.fill(fx, y, fx + fw, y + h, fill);
            g.fill(fx, y, fx + fw, y + 1, Ui.mix(fill, 0xFFFFFFFF, 0.3f));
            if (sheen && fw > 6) {
                float period = 1.1f;
                float t = (Ui.seconds() % period) / period;
                // The sheen moves within the first fw-3 px so the 3 px chunk never runs past the
                // fill.
                int px = fromRight ? fx + fw - 3 - Math.round(t * (fw - 3)) : fx + Math.round(t * (fw - 3));
                g.fill(px, y, px + 3, y + h, Ui.mix(fill, 0xFFFFFFFF, 0.6f));
            }
        }

        // The tick spacing in pixels is w*tickEvery/max. Below 3 px the ticks would merge, so a
        // fixed 6 px is used instead.
        float step = tickEvery > 0 && w * tickEvery / safeMax >= 3 ? w * tickEvery / safeMax : 6f;
        // Stopping before w-1 keeps a tick off the last column, next to the edge.
        for (float off = step; off < w - 1; off += step) {
            int tx = fromRight ? x + w - Math.round(off) : x + Math.round(off);
            g.fill(tx, y, tx + 1, y + h, 0xFF15130F);
        }
    }
}
