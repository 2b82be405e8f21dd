package com.melnevex.core.client.magic;

import com.melnevex.core.nerve.NerveBand;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A small pixel eye drawn from a character legend; its lids, gaze and iris show the nerve band.
 */
public final class NerveEye {
    public static final int W = 11;
    public static final int H = 7;

    private static final int SCLERA = 0xFFF4EFE4;

    private static final String[] SHAPE = {
        "..ooooooo..", ".oIIIIIIIo.", "oIISIIIIIIo", "oIPPPPPPPIo", "oIIIIIIIIIo", ".oIIIIIIIo.", "..ooooooo.."
    };

    private NerveEye() {}

    /** How far the lids have fallen: 0 open, 1 lowered, 2 narrowed, 4 shut. */
    public static int lids(NerveBand band) {
        return switch (band) {
            case STEADY -> 0;
            case UNEASY -> 1;
            case SHAKEN, FRAYING -> 2;
            case OVERWHELMED -> 4;
        };
    }

    /** The iris turns red while fraying. */
    public static int iris(NerveBand band) {
        return band == NerveBand.FRAYING
                ? 0xFFFF4D4D
                : 0xFFFFB319;
    }

    /** Steady blinks every 5.2 seconds and fraying darts sideways; reduced motion stops both. */
    public static void draw(
            GuiGraphicsExtractor g, int x, int y, int scale, NerveBand band, int lid, boolean reducedMotion) {
        long now = System.currentTimeMillis();
        int lids = lids(band);
        // A steady eye is shut for the first 130 ms of every 5.2 seconds.
        if (!reducedMotion && band == NerveBand.STEADY && now % 5200 < 130) lids = 4;
        // Uneasy shifts the iris pattern one column, so the eye looks aside.
        int look = band == NerveBand.UNEASY ? 1 : 0;
        // Fraying glances aside twice every 2.3 seconds.
        if (!reducedMotion && band == NerveBand.FRAYING) {
            long t = now % 2300;
            // The glances last 110 ms and 80 ms, moving the whole eye one scale unit to the right.
            if (t < 110 || (t > 1400 && t < 1480)) x += scale;
        }

        int iris = iris(band);
        int ink = 0xFF0E0C0A;

        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                char k = SHAPE[row].charAt(col);
                if (k == '.') continue;
                int color;
                if (lids == 4 && row >= 1 && row <= 5) {
                    // Lids at 4 cover rows 1 to 5, so only the outline rows 0 and 6 still show.
                    color = row == 3 ? ink : lid; // shut: a lash line
                } else if (lids == 2 && (row == 1 || row == 2)) {
                    color = row == 2 ? ink : lid; // slit
                } else if (lids == 1 && row == 1) {
                    color = ink;
                } else if (k == 'o') {
                    color = ink;
                } else {
                    int shifted = col - look;
                    // Shifted columns that fall onto the outline or outside read as plain iris.
                    char under = (shifted >= 1 && shifted < W - 1) ? SHAPE[row].charAt(shifted) : 'I';
                    color = under == 'P' ? ink : under == 'S' ? SCLERA : iris;
                }
                g.fill(x + col * scale, y + row * scale, x + (col + 1) * scale, y + (row + 1) * scale, color);
            }
        }
    }
}
