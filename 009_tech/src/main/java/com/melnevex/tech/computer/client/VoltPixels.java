package com.melnevex.tech.computer.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Drawing primitives for the computer screens: a fixed 6x10 bitmap font, fills, boxes, and
 * 12-pixel icons from one atlas, tinted in six layers.
 */
final class VoltPixels {
    private VoltPixels() {
    }

    static final int CHAR_W = 6;
    static final int CHAR_H = 10;
    private static final Identifier FONT =
            Identifier.fromNamespaceAndPath("melnevex_tech", "textures/gui/computer/font.png");
    private static final Identifier ICONS =
            Identifier.fromNamespaceAndPath("melnevex_tech", "textures/gui/computer/icons.png");

    // Icon names in atlas order, PER_ROW to a row.
    private static final List<String> ICON_ORDER = List.of(
        "app","folder","file","text","volt","terminal","files","editor","system",
        "help","rom","flash","floppy","hdd","back","up","refresh","newfolder",
        "newfile","trash","run","save","info","warning","error","gear","power",
        "start","storage","craft","world","horn","eye","hoof","sketch","palette",
        "beats","mines","stack","calc","sky","map","clock","notes","devices",
        "lock","user","search","pause","stop","star","research","check","close",
        "plus","minus","moon","rain","flag","bomb","net","printer","zone","gate");
    private static final int PER_ROW = 16;
    /**
     * Rounds up: 64 names at 16 per row gives 4 rows.
     */
    private static final int SHEET_ROWS = (ICON_ORDER.size() + PER_ROW - 1) / PER_ROW;
    private static final int ATLAS_W = PER_ROW * 12;
    private static final int SHEET_H = SHEET_ROWS * 12;
    /**
     * The atlas stacks six copies of the sheet, one per tint layer, so layer n sits at v + n *
     * SHEET_H.
     */
    private static final int ATLAS_H = SHEET_H * 6;

    record Inks(int ink, int body, int accent, int shade, int red, int green) {
        /** The theme's icon colors. */
        static Inks of(DesktopModel.Look look) {
            return new Inks(look.c("icon_ink"), look.c("icon_body"), look.c("icon_accent"),
                    look.c("icon_shade"), look.c("error"), look.c("success"));
        }

        /** One flat color for every layer. */
        static Inks flat(int rgb) {
            return new Inks(rgb, rgb, rgb, rgb, rgb, rgb);
        }

        /**
         * Layers 0 to 5 map to the six inks; anything above 4 gets green.
         */
        int at(int layer) {
            return switch (layer) {
                case 0 -> ink;
                case 1 -> body;
                case 2 -> accent;
                case 3 -> shade;
                case 4 -> red;
                default -> green;
            };
        }
    }

    /** Fill a rectangle with an opaque color; empty sizes draw nothing. */
    static void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb) {
        if (w > 0 && h > 0) {
            g.fill(x, y, x + w, y + h, 0xFF000000 | rgb);
        }
    }

    /** As {@link #fill}, but the alpha rides in the colour — translucent scrims and selections. */
    static void fillAlpha(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        if (w > 0 && h > 0) {
            g.fill(x, y, x + w, y + h, argb);
        }
    }

    static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        fill(g, x, y, w, 1, rgb);
        fill(g, x, y + h - 1, w, 1, rgb);
        fill(g, x, y, 1, h, rgb);
        fill(g, x + w - 1, y, 1, h, rgb);
    }

    static void glyph(GuiGraphicsExtractor g, int x, int y, char c, int rgb) {
        if (c == ' ') {
            return;
        }
        // Characters outside printable ASCII draw as '?'; the font sheet is 16 glyphs per row, 96
        // by 60 pixels.
        int code = c >= 32 && c <= 126 ? c : '?';
        int index = code - 32;
        g.blit(RenderPipelines.GUI_TEXTURED, FONT, x, y,
                (index % 16) * CHAR_W, (index / 16) * CHAR_H, CHAR_W, CHAR_H, 96, 60, 0xFF000000 | rgb);
    }

    static void text(GuiGraphicsExtractor g, int x, int y, String s, int rgb) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            glyph(g, x + i * CHAR_W, y, s.charAt(i), rgb);
        }
    }

    /** Draw the small font at an integer multiple. */
    static void text(GuiGraphicsExtractor g, int x, int y, String s, int rgb, int scale) {
        // Scales of 1 or less draw at normal size without touching the pose.
        if (scale <= 1) {
            text(g, x, y, s, rgb);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        text(g, 0, 0, s, rgb);
        g.pose().popMatrix();
    }

    /** A crisp one-pixel drop shadow under a legible foreground string. */
    static void textShadow(GuiGraphicsExtractor g, int x, int y, String s, int rgb, int shadow) {
        // The shadow goes first so the foreground draws over it.
        text(g, x + 1, y + 1, s, shadow);
        text(g, x, y, s, rgb);
    }

    static int width(String s) {
        return s == null ? 0 : s.length() * CHAR_W;
    }

    /** Clip to what a fixed pixel budget can hold, with a visible sign that something was lost. */
    static String fit(String s, int px) {
        int n = Math.max(0, px / CHAR_W);
        if (s.length() <= n) {
            return s;
        }
        // At two characters or fewer there is no room for "..", so the text is cut plainly; e.g.
        // 30 px holds 5 chars, giving three plus "..".
        return n <= 2 ? s.substring(0, n) : s.substring(0, n - 2) + "..";
    }

    static boolean hasIcon(String name) {
        return ICON_ORDER.contains(name);
    }

    /** Draw a named atlas icon scaled to a square of the given size. Unknown names draw the first icon. */
    static void icon(GuiGraphicsExtractor g, int x, int y, String name, int size, Inks inks) {
        int index = ICON_ORDER.indexOf(name);
        if (index < 0) {
            index = 0;
        }
        int u = (index % PER_ROW) * 12;
        int v = (index / PER_ROW) * 12;
        // Each layer is blitted with its own tint over the last, so icon colors follow the theme.
        for (int layer = 0; layer < 6; layer++) {
            g.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y, u, v + layer * SHEET_H, size, size,
                    12, 12, ATLAS_W, ATLAS_H, 0xFF000000 | inks.at(layer));
        }
    }
}
