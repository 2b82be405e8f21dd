package com.melnevex.core.client.ui;

import com.melnevex.core.tier.Tier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A tier's chip: {@code T3} on a rounded plate, coloured from cool (T1) to hot (T10).
 */
public final class UiTier {
    /** The chip's height. */
    public static final int HEIGHT = 11;
    private static final int PAD = 3;

    private UiTier() {
    }

    /** The chip's label. */
    public static String label(Tier tier) {
        return "T" + tier.number();
    }

    /** The chip's colour, stepping from blue through green and gold to red with the tier. */
    public static int color(Tier tier) {
        // T1 gives 0 and T10 gives 1; T5 gives 4/9, about 0.44.
        float t = (tier.number() - 1) / 9f;
        return Ui.mix(0xFF5FB8FF, 0xFFFF4D4D, t);
    }

    /** The chip's width in pixels. */
    public static int width(Tier tier) {
        // The label plus PAD on both sides, so "T10" is wider than "T3".
        return Minecraft.getInstance().font.width(label(tier)) + 2 * PAD;
    }

    /** Draws the chip with its top-left corner at {@code (x, y)}. */
    public static void chip(GuiGraphicsExtractor graphics, Tier tier, int x, int y) {
        Font font = Minecraft.getInstance().font;
        int w = width(tier);
        int color = color(tier);
        // The plate is the chip colour at 0.35 shade; the outline and text use the full colour.
        Ui.roundRect(graphics, x, y, w, HEIGHT, 2, Ui.shade(color, 0.35f));
        Ui.roundOutline(graphics, x, y, w, HEIGHT, 2, color);
        // The text starts PAD in from the left, matching the padding counted in width.
        graphics.text(font, label(tier), x + PAD, y + 2, color, false);
    }
}
