package com.melnevex.magic.client;

import com.melnevex.core.client.condition.SchoolPips;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiTrail;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Magic's drawing helpers, shared by the grimoire screen and the rail: school pips, tabs,
 * the rank trail and the practice pace bar, built on core's primitives (chamfer, hatch, trail).
 */
public final class MagicUi {
    // The emblem set: five-by-five rows per school, '#' marks a filled pixel.
    private static final Map<School, String[]> PIPS = new EnumMap<>(School.class);

    static {
        PIPS.put(School.COMMON, new String[] {".....", "..#..", ".###.", "..#..", "....."});
        PIPS.put(School.EARTH, new String[] {".###.", "#####", "#####", "#####", ".###."});
        PIPS.put(School.WATER, new String[] {"..#..", ".###.", "#####", "#####", ".###."});
        PIPS.put(School.FIRE, new String[] {"..#..", ".##..", ".###.", "#####", ".###."});
        PIPS.put(School.AIR, new String[] {"####.", ".....", ".####", ".....", "###.."});
        PIPS.put(School.SPACE, new String[] {"..#..", ".#.#.", "#...#", ".#.#.", "..#.."});
        PIPS.put(School.TIME, new String[] {"#####", ".###.", "..#..", ".###.", "#####"});
        PIPS.put(School.VOID, new String[] {".###.", "#...#", "#...#", "#...#", ".###."});
        PIPS.put(School.ELECTRIC, new String[] {"..##.", ".##..", "#####", "..##.", ".##.."});
        PIPS.put(School.DIVINE, new String[] {"..#..", ".....", ".###.", ".###.", ".###."});
        PIPS.put(School.NECROMANCY, new String[] {".###.", "#####", "#.#.#", ".###.", ".#.#."});
        PIPS.put(School.PESTILENCE, new String[] {"#..#.", ".....", "..#.#", "#....", "..#.."});
        PIPS.put(School.WITCHERY, new String[] {"...##", "..###", ".###.", ".#...", "#...."});
        PIPS.put(School.MIND, new String[] {".#.#.", "#####", "#####", ".###.", "..#.."});
        PIPS.put(School.ONEIROMANCY, new String[] {".###.", "##...", "#....", "##...", ".###."});
        PIPS.put(School.XENOMANCY, new String[] {".###.", "#.#.#", "#.#.#", "#.#.#", ".###."});
        PIPS.put(School.ELDRITCH, new String[] {"..#..", "..#..", "##.##", "..#..", "..#.."});
    }

    /** The five-by-five school pip at {@code (x, y)}, any colour; plates are the caller's business. */
    public static void pip(GuiGraphicsExtractor g, School school, int x, int y, int color) {
        // A school with no entry in PIPS leaves rows null, so every school passed here needs one.
        // Each row must be exactly five characters because charAt reads columns 0 to 4.
        String[] rows = PIPS.get(school);
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                if (rows[r].charAt(c) == '#') {
                    // The end corner is exclusive, so each '#' fills exactly one pixel.
                    g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
                }
            }
        }
    }

    /** The five-by-five school pip at {@code (x, y)}, accent-coloured: no plates, no glow. */
    public static void pip(GuiGraphicsExtractor g, School school, int x, int y) {
        pip(g, school, x, y, school.accent());
    }

    /**
     * A plated school pip for a magic school id, drawn at the school's accent. Empty for ids
     * outside magic's namespace, unknown schools and the common school.
     */
    public static Optional<SchoolPips.Pip> schoolPip(Identifier id) {
        // Only ids in magic's own namespace are read as schools.
        School school = id.getNamespace().equals("melnevex_magic") ? School.byId(id.getPath()) : null;
        if (school == null || school.common()) {
            return Optional.empty();
        }
        // Alpha fades both the plate and the pip.
        return Optional.of(new SchoolPips.Pip() {
            @Override
            public Component name() {
                return Component.translatable(school.langKey());
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int size, float alpha) {
                g.fill(x, y, x + size, y + size, Ui.alpha(0xFF0E0C0A, alpha));
                // Integer halving centres the pip, leaning up and left on odd space: size 9 gives
                // offset 2, size 8 gives offset 1.
                MagicUi.pip(g, school, x + (size - 5) / 2, y + (size - 5) / 2, Ui.alpha(school.accent(), alpha));
            }
        });
    }

    /**
     * A 7x7 plate with the five-pixel pip inset by one pixel leaves a one-pixel rim on every side.
     */
    public static void badge(GuiGraphicsExtractor g, School school, int x, int y) {
        g.fill(x, y, x + 7, y + 7, 0xFF0E0C0A);
        pip(g, school, x + 1, y + 1);
    }

    /** A one-pixel dashed border. */
    public static void dashed(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Dashes are two pixels on and one off. Math.min trims the last dash at the edge: with w =
        // 10 the dashes cover 0-1, 3-4, 6-7 and 9.
        for (int i = 0; i < w; i += 3) {
            g.fill(x + i, y, x + Math.min(i + 2, w), y + 1, color);
            g.fill(x + i, y + h - 1, x + Math.min(i + 2, w), y + h, color);
        }
        for (int i = 0; i < h; i += 3) {
            g.fill(x, y + i, x + 1, y + Math.min(i + 2, h), color);
            g.fill(x + w - 1, y + i, x + w, y + Math.min(i + 2, h), color);
        }
    }

    /** A dotted leader line: one pixel every third column. */
    public static void leader(GuiGraphicsExtractor g, int x0, int x1, int y, int color) {
        // x1 is exclusive, so x0 >= x1 draws nothing.
        for (int x = x0; x < x1; x += 3) {
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** The width a tab needs for its label, plus room for a pip when asked. */
    public static int tabWidth(Font font, String label, boolean pip) {
        // The 8 is the 5-pixel left inset plus the 3-pixel right margin kept by tab's clip. The
        // pip adds its 5 pixels plus a 3-pixel gap, matching tx += 8.
        return font.width(label) + 8 + (pip ? 8 : 0);
    }

    /**
     * One school tab: chamfered plate, accent-tinted face, optional pip and clipped label.
     * A chosen tab gets an accent stripe and tinted label; a faint tab a hatched sill and dim text.
     */
    public static void tab(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            String label,
            School pip,
            int accent,
            boolean chosen,
            boolean hover,
            boolean faint) {
        // Drop shadow for tabs that are not chosen.
        if (!chosen) {
            // The shadow sits one right and two down, and it is drawn first so the plate covers
            // all of it except that offset.
            Ui.chamfer(g, x + 1, y + 2, w, h, 1, 0x99000000);
        }
        Ui.chamfer(g, x, y, w, h, 1, (chosen || hover) ? Ui.mix(0xFF0E0C0A, accent, 0.9f) : 0xFF0E0C0A);
        // Chosen takes precedence over hover, and a plain tab gets no accent tint.
        int face = Ui.mix(0xFF3A342C, accent, chosen ? 0.24f : hover ? 0.1f : 0f);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
        if (chosen) {
            g.fill(x + 1, y + 1, x + 3, y + h - 1, accent);
        }
        if (faint) {
            Ui.hatch(g, x + 1, y + h - 3, w - 2, 2, Ui.alpha(accent, 0.7f), 2);
        }
        int tx = x + 5;
        // A tab too narrow for pip and label shows the pip alone, centred.
        boolean pipOnly = pip != null && w < tabWidth(font, label, true) && w < 20;
        if (pip != null) {
            pip(g, pip, pipOnly ? x + (w - 5) / 2 : tx, y + (h - 5) / 2, faint ? Ui.alpha(pip.accent(), 0.45f) : pip.accent());
            tx += 8;
        }
        if (pipOnly) {
            return;
        }
        int color = faint ? 0xFFA0937D : chosen ? Ui.mix(0xFFF1E6D0, accent, 0.45f) : 0xFFF1E6D0;
        // The room left for the label is the width from tx to three pixels short of the right
        // edge. Vertically it centres an eight-pixel line, then moves it one pixel down.
        g.text(font, Ui.clip(font, label, x + w - 3 - tx), tx, y + (h - 8) / 2 + 1, color, false);
    }

    /** A dashed tab with a centred question mark. */
    public static void unknownTab(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean hover) {
        dashed(g, x, y, w, h, hover ? 0xFFCDBFA5 : 0xFFA0937D);
        // Uses the same vertical placement as the label in tab, so unknown and known tabs line up.
        Ui.textCentered(g, font, Component.literal("?"), x + w / 2, y + (h - 8) / 2 + 1, 0xFFA0937D, false);
    }

    /**
     * The school's rank trail: nine prints zig-zagging across, with plates under rungs 1, 4 and 7
     * when asked. Rungs up to the rank take the accent; the next rung is highlighted while the
     * school waits on a Mark; the rest stay dim.
     */
    public static void trail(
            GuiGraphicsExtractor g,
            int x,
            int y,
            int step,
            GrimoireState state,
            School school,
            boolean plates) {
        int rank = state.rank(school);
        boolean waiting = state.waitingOnMark(school);
        for (int r = 1; r <= 9; r++) {
            int px = x + (r - 1) * step;
            // Odd rungs sit one pixel lower, which makes the zig-zag.
            int py = y + (r % 2 == 0 ? 0 : 1);
            boolean mark = r == 1 || r == 4 || r == 7;
            if (plates && mark) {
                // The outer plate is 9x8 and the inner face 7x6, both placed around the print at
                // (px, py).
                g.fill(px - 2, py - 2, px + 7, py + 6, 0xFF0E0C0A);
                g.fill(px - 1, py - 1, px + 6, py + 5, r <= rank ? Ui.shade(school.accent(), 0.45f) : 0xFF231F1B);
            }
            // Order of precedence: reached, then next-while-waiting, then dim. Rank 0 lights
            // nothing, and rank 9 lights every rung and leaves no next rung to highlight.
            int color = r <= rank ? school.accent() : r == rank + 1 && waiting ? 0xFFFFB319 : 0xFF3A342C;
            UiTrail.print(g, px, py, color);
        }
    }

    /** The Mark at the given rank, or null if none. */
    public static Mark markAt(int rank) {
        // Returns the first Mark whose rank matches.
        for (Mark m : Mark.values()) {
            if (m.rank() == rank) {
                return m;
            }
        }
        return null;
    }

    /**
     * The practice pace bar: the school's breadth as a solid segment, ruled when wide enough,
     * followed by every other school's weight as a hatched segment in its accent.
     */
    public static void paceBar(
            GuiGraphicsExtractor g, int x, int y, int w, int h, GrimoireState state, School school, int breadth) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0E0C0A);
        g.fill(x, y, x + w, y + h, 0xFF15130F);
        // A negative other weight counts as zero. With breadth 0 and no other weight, total is 0
        // and the solid width rounds from NaN to 0.
        double total = breadth + Math.max(0.0, state.otherWeight(school));
        // For example, w = 60, breadth 3 and total 6 give 30 solid pixels.
        int solid = (int) Math.round(w * breadth / total);
        int accent = school.common() ? 0xFFB78CFF : school.accent();
        g.fill(x, y, x + solid, y + h, accent);
        g.fill(x, y, x + solid, y + 1, Ui.mix(accent, 0xFFFFFFFF, 0.3f));
        // Rulings only when each unit is at least three pixels wide.
        double per = w / total;
        if (per >= 3.0) {
            for (int i = 1; i < breadth; i++) {
                g.fill(x + (int) Math.round(i * per), y, x + (int) Math.round(i * per) + 1, y + h, 0xFF15130F);
            }
        }
        int at = x + solid;
        for (School other : School.SCHOOLS) {
            if (other == school) {
                continue;
            }
            double weight = state.weight(other);
            if (weight <= 0) {
                continue;
            }
            int seg = (int) Math.round(w * weight / total);
            if (seg <= 0) {
                continue;
            }
            // The segment is clamped to the bar's remaining width so rounding cannot run past the
            // right edge.
            seg = Math.min(seg, x + w - at);
            Ui.hatch(g, at, y, seg, h, other.accent(), 3);
            // This one-pixel background line separates each hatched segment from the one before
            // it.
            g.fill(at, y, at + 1, y + h, 0xFF15130F);
            at += seg;
        }
    }

    private MagicUi() {}
}
