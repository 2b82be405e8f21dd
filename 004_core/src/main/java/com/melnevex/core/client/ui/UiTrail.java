package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A footprint trail: a row of small prints that fills up with progress.
 */
public final class UiTrail {

    public static final int STEP = 8;

    // One 5x4 print; '#' is a filled pixel.
    private static final String[] PRINT = {
            ".#.#.",
            "##.##",
            "##.##",
            ".#.#."
    };

    /**
     * Draws the trail across {@code width} px from {@code x} at {@code y}, filled up to
     * {@code progress}. While active, the newest prints fade from white and the next one pulses.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int width, float progress,
                            int color, boolean active) {
        // Prints are 5 px wide and spaced STEP apart, so the last one must still fit; at least one
        // print is always drawn. Width 45 gives (45 - 5) / 8 + 1 = 6.
        int count = Math.max(1, (width - 5) / STEP + 1);
        // Progress outside 0..1 is clamped, so done never exceeds count.
        float exact = Math.clamp(progress, 0f, 1f) * count;
        int done = (int) Math.floor(exact);

        for (int i = 0; i < count; i++) {
            int px = x + i * STEP;
            // Even prints sit 2 px lower, giving the staggered left-right gait.
            int py = y + (i % 2 == 0 ? 2 : 0);
            int c;
            if (i < done) {
                // age is how long ago, in prints, this one filled; under 1.35 it is still
                // whitened, fading to plain color as age grows.
                float age = exact - i;
                c = age < 1.35f && active ? Ui.mix(color, 0xFFFFFFFF, 0.45f * (1.35f - age)) : color;
            } else if (i == done && active && Ui.beat(0.5f)) {
                c = Ui.mix(0xFF3A342C, color, 0.45f);
            } else {
                c = 0xFF3A342C;
            }
            print(g, px, py, c);
        }
    }

    /**
     * Draws one PRINT glyph with its top-left at px, py; each '#' becomes a 1x1 fill.
     */
    public static void print(GuiGraphicsExtractor g, int px, int py, int color) {
        for (int row = 0; row < PRINT.length; row++) {
            for (int col = 0; col < 5; col++) {
                if (PRINT[row].charAt(col) == '#') {
                    g.fill(px + col, py + row, px + col + 1, py + row + 1, color);
                }
            }
        }
    }

    private UiTrail() {}
}
