package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A machined well: a one-pixel outline, the face, and a lip along the bottom and right edges. A non-zero accent tints
 * the lip and adds a small bracket in the top-left corner.
 */
public final class UiSlot {

    public static final int SIZE = 18;

    public static void draw(GuiGraphicsExtractor g, int x, int y, int accent) {
        g.fill(x, y, x + SIZE, y + SIZE, UiPalette.LINE);
        g.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, UiPalette.INK_0);

        // The lip is 35% of the way from the accent toward INK_0.
        int lip = accent == 0 ? UiPalette.WELL_RIM : Ui.mix(accent, UiPalette.INK_0, 0.35f);
        g.fill(x + 1, y + SIZE - 2, x + SIZE - 1, y + SIZE - 1, lip);
        g.fill(x + SIZE - 2, y + 1, x + SIZE - 1, y + SIZE - 1, lip);

        if (accent == 0) {
            return;
        }
        // Stepped corner bracket in the accent colour.
        g.fill(x + 1, y + 1, x + 5, y + 2, accent);
        g.fill(x + 1, y + 2, x + 4, y + 3, accent);
        g.fill(x + 1, y + 3, x + 3, y + 4, accent);
        g.fill(x + 1, y + 4, x + 2, y + 5, accent);
    }

    private UiSlot() {}
}
