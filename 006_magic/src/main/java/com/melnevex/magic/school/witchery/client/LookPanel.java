package com.melnevex.magic.school.witchery.client;

import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A flat panel drawn just below the crosshair: a heading with an optional icon, then a
 * list of rows.
 *
 * <p>Each row earns its own height - plain text, item icons followed by text, or text
 * with a progress meter - and the panel sizes and centres itself to whatever it carries.</p>
 */
public final class LookPanel {
    /**
     * A meter below zero means the row has no meter; a non-empty icon list takes precedence over
     * the meter when drawing and sizing.
     */
    public record Row(Component text, int color, List<ItemStack> icons, float meter, int meterColor) {
        public static Row of(Component text, int color) {
            return new Row(text, color, List.of(), -1, 0);
        }

        /** A row that leads with small item icons, then the text beside them. */
        public static Row icons(Component text, int color, List<ItemStack> icons) {
            return new Row(text, color, icons, -1, 0);
        }

        /** A row that closes with a thin progress meter of colour. */
        public static Row meter(Component text, int color, float fraction, int meterColor) {
            return new Row(text, color, List.of(), fraction, meterColor);
        }

        /**
         * Icon rows are 18 high to fit item icons, meter rows 14 to fit text plus the two-pixel
         * bar, plain rows 10.
         */
        int height() {
            if (!icons.isEmpty()) return ICON_ROW;
            return meter >= 0 ? 14 : LINE;
        }
    }

    private static final int PAD = 5;
    private static final int LINE = 10;
    private static final int ICON_ROW = 18;
    private final Component heading;
    private final int accent;
    private final @Nullable ItemStack icon;
    private final List<Row> rows = new ArrayList<>();

    public LookPanel(Component heading, int accent, @Nullable ItemStack icon) {
        this.heading = heading;
        this.accent = accent;
        this.icon = icon;
    }

    public LookPanel add(Row row) {
        rows.add(row);
        return this;
    }

    /** A plain row, the common case. */
    public LookPanel line(Component text, int color) {
        return add(Row.of(text, color));
    }

    public void draw(GuiGraphicsExtractor g, Font font) {
        int headW = font.width(heading) + (icon != null ? 20 : 0);
        int w = headW;
        for (Row row : rows) {
            // Each icon adds 18 pixels, plus 4 for the gap before the text; two icons and 40-pixel
            // text give 80.
            int rw = font.width(row.text()) + (row.icons().isEmpty() ? 0 : row.icons().size() * 18 + 4);
            // Meter rows ask for at least 90 pixels so the bar stays readable under short text.
            w = Math.max(w, Math.max(rw, row.meter() >= 0 ? 90 : 0));
        }
        // The width is capped at the screen width less 20, so long rows get clipped rather than
        // spilling off screen.
        w = Math.min(w + PAD * 2, g.guiWidth() - 20);
        // Height starts with padding top and bottom, the heading line and two pixels more:
        // 5*2+10+2 = 22 before any row.
        int h = PAD * 2 + LINE + 2;
        for (Row row : rows) h += row.height();

        int x = (g.guiWidth() - w) / 2;
        int y = g.guiHeight() / 2 + 14;
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Ui.alpha(0xFF0E0C0A, 0.9f));
        g.fill(x, y, x + w, y + h, Ui.alpha(0xFF231F1B, 0.92f));
        g.fill(x, y, x + 2, y + h, accent);

        int cx = x + PAD + 1;
        int cy = y + PAD;
        if (icon != null) {
            // The icon is raised four pixels to line up with the heading text.
            g.item(icon, cx, cy - 4);
            cx += 20;
        }
        g.text(font, heading, cx, cy, accent, false);
        // The heading gets four pixels of gap beyond its line, two more than the height reserved
        // in the sizing, so the last row sits two pixels into the bottom padding.
        cy += LINE + 4;

        for (Row row : rows) {
            int tx = x + PAD + 1;
            if (!row.icons().isEmpty()) {
                for (ItemStack stack : row.icons()) {
                    g.item(stack, tx, cy);
                    tx += 18;
                }
                // Icon rows are not clipped, so their text can run past a capped panel width.
                g.text(font, row.text(), tx + 2, cy + 4, row.color(), false);
            } else {
                g.text(font, Component.literal(Ui.clip(font, row.text().getString(), w - PAD * 2 - 2)), tx, cy, row.color(), false);
                if (row.meter() >= 0) {
                    int mw = w - PAD * 2 - 2;
                    int my = cy + LINE;
                    g.fill(tx, my, tx + mw, my + 2, 0xFF3A342C);
                    // The fraction is clamped to 0..1, so an overfilled store draws a full bar
                    // rather than past the panel edge.
                    g.fill(tx, my, tx + Math.round(mw * Math.clamp(row.meter(), 0, 1)), my + 2, row.meterColor());
                }
            }
            cy += row.height();
        }
    }
}
