package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A small pixel eye whose iris colour, lids and pupil show a mood.
 */
public final class UiEye {

    public static final int W = 11;
    public static final int H = 7;

    /**
     * OFF shuts the lids, WAITING half-closes them, BLOCKED jitters, WORKING drifts the pupil and
     * blinks.
     */
    public enum Mood { AWAKE, WORKING, WAITING, BLOCKED, OFF }

    // .  transparent   o  ink   I  iris   P  pupil   S  scleral glint
    private static final String[] SHAPE = {
            "..ooooooo..",
            ".oIIIIIIIo.",
            "oIISIIIIIIo",
            "oIPPPPPPPIo",
            "oIIIIIIIIIo",
            ".oIIIIIIIo.",
            "..ooooooo.." };

    private static final int SCLERA = 0xFFF4EFE4;

    public static int iris(Mood mood) {
        return switch (mood) {
            case WORKING -> UiPalette.JADE;
            case BLOCKED -> UiPalette.CRIMSON;
            default -> UiPalette.GOLD;
        };
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, int scale, Mood mood, int lid, int seed) {
        draw(g, x, y, scale, mood, lid, seed, Integer.MIN_VALUE);
    }

    /**
     * Draws the eye at an integer {@code scale}.
     * <p>
     * {@code look} shifts the pupil by columns from centre; {@link Integer#MIN_VALUE} picks the default, which drifts
     * left and right over time while working and stays centred otherwise.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int scale, Mood mood, int lid, int seed, int look) {
        long now = System.currentTimeMillis();
        // Blinks for 130 ms of each 5.2 second cycle, with the seed offsetting the phase.
        boolean blink = (mood == Mood.AWAKE || mood == Mood.WORKING) && (now + seed * 1777L) % 5200 < 130;
        int lids = mood == Mood.OFF || blink ? 4 : mood == Mood.WAITING ? 2 : 0;

        if (look == Integer.MIN_VALUE) {
            // Cycles -1, 0, 1 every 450 ms, the seed setting where in the cycle it starts.
            look = mood == Mood.WORKING ? (int) ((now / 450 + seed) % 3) - 1 : 0;
        }
        if (mood == Mood.BLOCKED) {
            // Shakes one scaled pixel right every other 90 ms.
            x += (int) (now / 90 % 2) * scale;
        }

        int iris = iris(mood);
        int ink = UiPalette.LINE;

        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                char k = SHAPE[row].charAt(col);
                if (k == '.') {
                    continue;
                }
                int color;
                if (lids == 4 && row >= 1 && row <= 5) {
                    color = row == 3 ? ink : lid; // shut
                } else if (lids == 2 && (row == 1 || row == 2)) {
                    color = row == 2 ? ink : lid;
                } else {
                    if (k == 'o') {
                        color = ink;
                    } else {
                        int shifted = col - look;
                        // The iris pattern is sampled with the look offset; anything shifted onto
                        // the outline or past the edge reads as plain iris, keeping the pupil and
                        // glint inside.
                        char under = (shifted >= 1 && shifted < W - 1) ? SHAPE[row].charAt(shifted) : 'I';
                        color = under == 'P' ? ink : under == 'S' ? SCLERA : iris;
                    }
                }
                g.fill(x + col * scale, y + row * scale, x + (col + 1) * scale, y + (row + 1) * scale, color);
            }
        }
    }

    private UiEye() {}
}
