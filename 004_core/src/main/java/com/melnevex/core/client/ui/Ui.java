package com.melnevex.core.client.ui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The look of every menu. Drawing of "atomic" elements only:
 * panels, layered borders at edges, motion/timing primitives.
 * Called from a widget right into a {@link GuiGraphicsExtractor} —
 * matrices {@code g.pose()} / {@code Matrix3x2fStack}, {@code fillGradient}, crop
 * {@code enableScissor(x1,y1,x2,y2)}. Time-bound UI animations read their clock from here
 * so they move in one rhythm.
 */
public final class Ui {

    /** Soft halo texture, tinted for a color glow behind an icon. */
    public static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melnevex_core", "textures/gui/ui/glow.png");

    /** Depth of panel shadow on right and bottom. */
    public static final int SHADOW = 3;

    private Ui() {}

    // ---------------------------------------------------------------
    //  Colors
    // ---------------------------------------------------------------

    /** Multiply alpha channel of 0xAARRGGBB color by alpha (0..1). */
    public static int alpha(int argb, float a) {
        // The unsigned shift keeps the alpha positive for colors with the top bit set.
        int base = argb >>> 24 & 0xFF;
        // The existing alpha is scaled rather than replaced. For example, 0x80 at a=0.5 gives
        // 0x40. Out-of-range factors are clamped first.
        int na = Math.round(base * Math.clamp(a, 0f, 1f));
        return na << 24 | argb & 0xFFFFFF;
    }

    /** Change full alpha of color to {@code a} (0..255). */
    public static int withAlpha(int argb, int a) {
        // Out-of-range alpha is clamped rather than wrapped into the RGB bits.
        return Math.clamp(a, 0, 255) << 24 | argb & 0xFFFFFF;
    }

    /** Linear mix of two 0xAARRGGBB colors. */
    public static int mix(int from, int to, float t) {
        t = Math.clamp(t, 0f, 1f);
        // Alpha uses >>> so an opaque color does not sign-extend. The other channels are masked,
        // so >> is harmless there.
        int a = lerp(from >>> 24 & 0xFF, to >>> 24 & 0xFF, t);
        int r = lerp(from >> 16 & 0xFF, to >> 16 & 0xFF, t);
        int g = lerp(from >> 8 & 0xFF, to >> 8 & 0xFF, t);
        int b = lerp(from & 0xFF, to & 0xFF, t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Shade color in RGB (into white/black) and keep alpha.
     * {@code factor} < 1 darkens, > 1 lightens.
     */
    public static int shade(int argb, float factor) {
        // Factors above 1 mix toward opaque-alpha-preserving white, by factor-1. A factor of 1.5
        // moves halfway to white, and 2 or more gives pure white.
        if (factor >= 1f) {
            return mix(argb, argb & 0xFF000000 | 0xFFFFFF, factor - 1f);
        }
        // Factors below 1 scale each channel toward black. A negative factor is not clamped here.
        int r = Math.round((argb >> 16 & 0xFF) * factor);
        int g = Math.round((argb >> 8 & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int lerp(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    // ---------------------------------------------------------------
    //  Motion
    // ---------------------------------------------------------------

    /** Fast start, slowing end — items settle into place. */
    public static float easeOutCubic(float t) {
        t = Math.clamp(t, 0f, 1f);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Ease-in / ease-out smoothstep. */
    public static float easeInOut(float t) {
        t = Math.clamp(t, 0f, 1f);
        // Smoothstep 3t²-2t³ has zero slope at both ends. For example, t=0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Gentle over-shoot past the end before settling — landing "pop". */
    public static float easeOutBack(float t) {
        t = Math.clamp(t, 0f, 1f);
        float c1 = 1.70158f, c3 = c1 + 1f;
        float u = t - 1f;
        // u runs from -1 to 0. At t=1 the result is exactly 1. In between it rises above 1 before
        // settling, which gives the over-shoot.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * Frame-rate independent exponential approach {@code current -> target}.
     * {@code speed} = convergence sharpness,
     * {@code dtSeconds} — elapsed time between frames.
     */
    public static float approach(float current, float target, float speed, float dtSeconds) {
        // Multiplying the gap by exp(-speed*dt) makes two half-frames land where one full frame
        // would, so motion does not depend on frame rate. It never overshoots, and dt = 0 leaves
        // current unchanged.
        return target + (current - target) * (float) Math.exp(-speed * dtSeconds);
    }

    /** System time in seconds (wrapped hourly) — clock for looping animations. */
    public static float seconds() {
        // Divides by 1,000,000 to get whole milliseconds, wraps every hour, then turns the result
        // into seconds, so the value runs 0..3600 and stays small enough for float precision.
        // Loops whose period does not divide 3600 s jump once an hour.
        return System.nanoTime() / 1_000_000L % 3_600_000L / 1000f;
    }

    /** 0 -> 1 -> 0 pulsing with period {@code period} seconds, cosine-smooth. */
    public static float pulse(float period) {
        // A period of 2 s gives 0 at t=0, 1 at t=1 and 0 again at t=2. A zero period divides by
        // zero and yields NaN.
        return 0.5f - 0.5f * (float) Math.cos(seconds() / period * Math.PI * 2);
    }

    /**
     * Square-wave blink: returns true during the first half of each
     * period. Good for blinking attention marks.
     */
    public static boolean beat(float period) {
        // The first half of each period is true: a 1.2 s period is on for 0.6 s, then off for 0.6
        // s.
        return seconds() % period < period / 2;
    }

    // ---------------------------------------------------------------
    //  Building blocks
    // ---------------------------------------------------------------

    /**
     * Filled panel with octagonal corners — simple diagonal
     * cuts at corners. The cut is limited to half of the smaller side.
     * Degenerate sizes (w or h <= 0) are skipped.
     */
    public static void chamfer(GuiGraphicsExtractor g, int x, int y, int w, int h, int cut, int argb) {
        if (w <= 0 || h <= 0) return;
        // The cut is capped at half the shorter side so the two diagonal edges never cross.
        // Negative cuts become 0.
        cut = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        // Each row i is inset by cut-i, so row 0 is narrowest and the staircase meets the
        // full-width middle band at row cut.
        for (int i = 0; i < cut; i++) {
            int in = cut - i;
            g.fill(x + in, y + i, x + w - in, y + i + 1, argb);
            g.fill(x + in, y + h - 1 - i, x + w - in, y + h - i, argb);
        }
        g.fill(x, y + cut, x + w, y + h - cut, argb);
    }

    /** Map requested radius to cut depth: {@code r <= 0} square, up to 3 a 1px cut, above that 2px. */
    private static int cut(int r) {
        return r <= 0 ? 0 : r <= 3 ? 1 : 2;
    }

    /** Filled panel with hint of corner relief; sharp-cornered when {@code r <= 0}. */
    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb) {
        chamfer(g, x, y, w, h, cut(r), argb);
    }

    /** Panel with solid color — only {@code top} is used. */
    public static void roundGradient(GuiGraphicsExtractor g, int x, int y, int w, int h,
            int r, int top, int bottom) {
        chamfer(g, x, y, w, h, cut(r), top);
    }

    /** Thin outline of chamfered panel (same shape, 1px stroke). */
    public static void roundOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0) return;
        // The cut is clamped the same way chamfer clamps it, so the outline matches the filled
        // shape.
        int c = Math.min(cut(r), Math.min(w, h) / 2);
        g.fill(x + c, y, x + w - c, y + 1, argb);
        g.fill(x + c, y + h - 1, x + w - c, y + h, argb);
        g.fill(x, y + c, x + 1, y + h - c, argb);
        g.fill(x + w - 1, y + c, x + w, y + h - c, argb);
        // Diagonal pixels start at i=1 because the straight edges already cover the corner at i=0
        // and at i=c.
        for (int i = 1; i < c; i++) {
            g.fill(x + c - i, y + i, x + c - i + 1, y + i + 1, argb);
            g.fill(x + w - c + i - 1, y + i, x + w - c + i, y + i + 1, argb);
            g.fill(x + c - i, y + h - 1 - i, x + c - i + 1, y + h - i, argb);
            g.fill(x + w - c + i - 1, y + h - 1 - i, x + w - c + i, y + h - i, argb);
        }
    }

    /** Horizontal gradient (left to right): a vertical gradient drawn through a rotated pose. */
    public static void hGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int left, int right) {
        if (w <= 0 || h <= 0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating to the bottom-left and rotating by -90° maps the vertical gradient's top
        // color to the left edge. Width and height swap, hence fillGradient gets (h, w).
        pose.translate(x, y + h);
        pose.rotate(-(float) Math.PI / 2f);
        g.fillGradient(0, 0, h, w, left, right);
        pose.popMatrix();
    }

    /** Drop shadow: the chamfered shape offset by half of {@code spread}, alpha capped at 200. */
    public static void shadow(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int spread, int alpha) {
        int d = Math.max(1, spread / 2);
        chamfer(g, x + d, y + d, w, h, cut(r), withAlpha(0x000000, Math.min(200, alpha)));
    }

    /**
     * Main menu panel: shadow, edged shell, filler, inner bevel.
     * Shadow offset {@link #SHADOW}; {@code r} and {@code bottom} are not used.
     */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h,
            int r, int border, int top, int bottom) {
        // Layer order matters: the shadow goes first, the border shell over it, and the fill is
        // inset by 1 px. Each later layer hides part of the one before.
        chamfer(g, x + SHADOW, y + SHADOW, w, h, SHADOW, 0x99000000);
        chamfer(g, x, y, w, h, 3, border);
        chamfer(g, x + 1, y + 1, w - 2, h - 2, 2, top);
        // The bevel line is inset 3 px so it stays clear of the chamfered corners.
        g.fill(x + 3, y + 1, x + w - 3, y + 2, mix(top, 0xFF5A5046, 0.5f));
    }

    /** {@link #panel} with default palette. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 5, 0xFF0E0C0A, 0xFF2A2621, 0xFF2A2621);
    }

    /**
     * Section marker plate: border and filler, optional offset shadow.
     */
    public static void plate(GuiGraphicsExtractor g, int x, int y,
            int w, int h, int fill, boolean shadow) {
        if (shadow) {
            chamfer(g, x + 2, y + 2, w, h, 1, 0x99000000);
        }
        chamfer(g, x, y, w, h, 1, 0xFF0E0C0A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /**
     * Recessed field ("tank"): outer edged shell, dark well, lighter lip at
     * bottom and right edges. Filling is drawn atop by the widget itself.
     */
    public static void well(GuiGraphicsExtractor g, int x, int y, int w, int h, int r) {
        chamfer(g, x, y, w, h, cut(r), 0xFF0E0C0A);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF15130F);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF4A4238);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, 0xFF4A4238);
    }

    // ---------------------------------------------------------------
    //  Text
    // ---------------------------------------------------------------

    /** Cut off string that does not fit in {@code width} px with ellipsis "…". */
    public static String clip(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        String s = text;
        // One character is dropped at a time until text plus ellipsis fits. At least one character
        // is kept, so the result can still exceed width.
        while (s.length() > 1 && font.width(s + "…") > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Single line; if it does not fit in {@code width} px — scrolls left and back.
     * Tempo: 24 px/s, dwell 2.4s at the start and 1s at the end. Wrapped in scissor frame.
     */
    public static void ticker(GuiGraphicsExtractor g, Font font, String text, int x, int y, int width, int color) {
        int tw = font.width(text);
        if (tw <= width) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // Only the overflow has to scroll. A 130 px line in 100 px travels 30 px, which takes 1.25
        // s at 24 px/s.
        float travel = tw - width;
        float speed = 24f;
        float rest = 2.4f;
        float turn = 1f;
        float run = travel / speed;
        // A cycle is dwell, scroll out, pause, then scroll back. With a 1.25 s run that is
        // 2.4+1.25+1+1.25 = 5.9 s.
        float cycle = rest + run + turn + run;
        float t = seconds() % cycle;
        float along = t < rest ? 0
                : t < rest + run ? (t - rest) * speed
                : t < rest + run + turn ? travel
                : travel - (t - rest - run - turn) * speed;
        // The scissor spans one pixel above the line to nine below, matching the font's line
        // height. It clips the shifted text to the box.
        g.enableScissor(x, y - 1, x + width, y + 9);
        g.text(font, text, x - Math.round(along), y, color, false);
        g.disableScissor();
    }

    // ---------------------------------------------------------------
    //  Mechanics details
    // ---------------------------------------------------------------

    /** 1px horizontal line, usually section divider under header. */
    public static void rule(GuiGraphicsExtractor g, int x, int y, int w, int argb) {
        if (w <= 0) return;
        g.fill(x, y, x + w, y + 1, argb);
    }

    /** Diagonal hatch (dashes) in a scissor frame. */
    public static void hatch(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb, int step) {
        g.enableScissor(x, y, x + w, y + h);
        // Starting at -h lets diagonals that begin left of the box still cross its lower-left
        // part. A step below 2 is raised to 2, so the loop always advances.
        for (int d = -h; d < w; d += Math.max(2, step)) {
            for (int i = 0; i < h; i++) {
                g.fill(x + d + i, y + h - 1 - i, x + d + i + 1, y + h - i, argb);
            }
        }
        g.disableScissor();
    }

    // ---------------------------------------------------------------
    //  Arcs
    // ---------------------------------------------------------------

    /** Halo around {@code cx, cy}; currently draws nothing. */
    public static void glow(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry, int argb) {}

    /** Annulus segment between angles {@code a0..a1} (radians, 0 = east, clockwise on screen). */
    public static void arc(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1,
            double a0, double a1, int argb) {
        arcGradient(g, cx, cy, r0, r1, a0, a1, argb, argb);
    }

    /**
     * Annular arc with a color gradient along the angle, from {@code colFrom} to {@code colTo}.
     * Rendered from rotated radial strips.
     */
    public static void arcGradient(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1,
            double a0, double a1, int colFrom, int colTo) {
        if (a1 <= a0 || r1 <= r0) return;
        double span = a1 - a0;
        // Segment count grows with arc length at the outer radius, about one strip per 1.6 px. Any
        // nonempty arc gets at least one strip.
        int steps = Math.max(1, (int) Math.ceil(span * r1 / 1.6));
        double step = span / steps;
        // The half-width is the tangent of half the strip angle times the outer radius, so
        // neighbouring strips touch at the rim. The extra 0.35 px closes seams.
        float half = (float) (r1 * Math.tan(step / 2) + 0.35); // slightly wide to overlap strips

        Matrix3x2fStack pose = g.pose();
        for (int i = 0; i < steps; i++) {
            double mid = a0 + step * (i + 0.5);
            pose.pushMatrix();
            pose.translate(cx, cy);
            pose.rotate((float) mid);
            // The fill from y=-1 to 1 is scaled by half, so each strip ends up 2*half wide.
            pose.scale(1f, half);
            // A single strip cannot interpolate, and this avoids dividing by zero.
            int color = steps == 1 ? colFrom : mix(colFrom, colTo, (float) i / (steps - 1));
            fillF(g, r0, -1f, r1, 1f, color);
            pose.popMatrix();
        }
    }

    /** Full ring (annulus 0..2π). */
    public static void ring(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1, int argb) {
        arc(g, cx, cy, r0, r1, 0, Math.PI * 2, argb);
    }

    /** Filled disk (annulus with zero inner radius). */
    public static void disk(GuiGraphicsExtractor g, float cx, float cy, float r, int argb) {
        arc(g, cx, cy, 0, r, 0, Math.PI * 2, argb);
    }

    /** Fill with float coordinates. */
    public static void fillF(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x0, y0);
        // It draws a 64×64 integer quad and scales it, so fractional edges survive the
        // integer-only fill.
        pose.scale((x1 - x0) / 64f, (y1 - y0) / 64f);
        g.fill(0, 0, 64, 64, color);
        pose.popMatrix();
    }

    // ---------------------------------------------------------------
    //  Text & icons (wrappers — one call site, clear)
    // ---------------------------------------------------------------

    /** Text at (x, y), standard vanilla Minecraft font (not outlined; no shadow). */
    public static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        g.text(font, text, x, y, color, false);
    }

    /** Centered text; drop shadow on request. */
    public static void textCentered(GuiGraphicsExtractor g, Font font, Component text,
            int cx, int y, int color, boolean shadow) {
        g.text(font, text, cx - font.width(text) / 2, y, color, shadow);
    }

    /** Right-aligned text, ending at pixel {@code right}. */
    public static void textRight(GuiGraphicsExtractor g, Font font, Component text,
            int right, int y, int color, boolean shadow) {
        g.text(font, text, right - font.width(text), y, color, shadow);
    }

    /** Text at arbitrary scale around (x, y) — top-left corner after transform.  */
    public static void textScaled(GuiGraphicsExtractor g, Font font, Component text,
            float x, float y, float scale, int color, boolean shadow) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        pose.popMatrix();
    }

    /** {@link #textScaled} with center on {@code cx}. */
    public static void textScaledCentered(GuiGraphicsExtractor g, Font font, Component text,
            float cx, float y, float scale, int color, boolean shadow) {
        // The text width is scaled too, so centering holds at any scale.
        textScaled(g, font, text, cx - font.width(text) * scale / 2f, y, scale, color, shadow);
    }

    /**
     * Stamped text: a dark copy offset by {@code 0.75 * scale},
     * and on top colored text. Reads on any background.
     */
    public static void stamp(GuiGraphicsExtractor g, Font font, Component text,
            float x, float y, float scale, int color) {
        textScaled(g, font, text, x + scale * 0.75f, y + scale * 0.75f, scale, 0xFF0E0C0A, false);
        textScaled(g, font, text, x, y, scale, color, false);
    }

    /** Text with a 1px outer border of {@code outline} color for explicit contrast. */
    public static void textOutlined(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, int outline) {
        // The sequence is built once and reused for all five draws.
        FormattedCharSequence seq = text.getVisualOrderText();
        g.text(font, seq, x - 1, y, outline, false);
        g.text(font, seq, x + 1, y, outline, false);
        g.text(font, seq, x, y - 1, outline, false);
        g.text(font, seq, x, y + 1, outline, false);
        g.text(font, seq, x, y, color, false);
    }

    /** Section header with increased letter spacing. */
    public static int eyebrow(GuiGraphicsExtractor g, Font font, String letters, int x, int y, int color) {
        return eyebrow(g, font, letters, x, y, color, Integer.MAX_VALUE);
    }

    /**
     * Section header with increased letter spacing, drawn without shadow.
     * If wider than {@code maxWidth} — trailing characters are dropped, keeping at least one.
     * Returns actual width drawn (in px).
     */
    public static int eyebrow(GuiGraphicsExtractor g, Font font, String letters, int x, int y, int color, int maxWidth) {
        String shown = letters;
        // Characters are trimmed from the end while the spaced width exceeds maxWidth, keeping at
        // least one. An empty string draws nothing and returns 0.
        while (shown.length() > 1 && eyebrowWidth(font, shown) > maxWidth) {
            shown = shown.substring(0, shown.length() - 1);
        }
        int cx = x;
        for (int i = 0; i < shown.length(); i++) {
            String ch = String.valueOf(shown.charAt(i));
            g.text(font, ch, cx, y, color, false);
            // One extra pixel per glyph gives the letter spacing. The returned width includes the
            // trailing gap, matching eyebrowWidth.
            cx += font.width(ch) + 1;
        }
        return cx - x;
    }

    /** Width {@link #eyebrow} takes for the given string. */
    public static int eyebrowWidth(Font font, String letters) {
        int w = 0;
        for (int i = 0; i < letters.length(); i++) {
            w += font.width(String.valueOf(letters.charAt(i))) + 1;
        }
        return w;
    }

    /**
     * Pick cell {@code index} out of uniform square icon sheet
     * {@code atlas} ({@code perRow} cells across) and draw into {@code [x, x+cell, y, y+cell]}.
     */
    public static void cell(GuiGraphicsExtractor g, Identifier atlas, int atlasW, int atlasH,
            int cell, int perRow, int index, int x, int y, int tint) {
        // Cells are laid out row-major: with perRow 8 and cell 16, index 10 reads from u=32, v=16.
        g.blit(RenderPipelines.GUI_TEXTURED, atlas, x, y,
                (index % perRow) * cell, (index / perRow) * cell, cell, cell, atlasW, atlasH, tint);
    }

    /**
     * Same as {@link #cell} but scaled with center in {@code cx, cy} at side {@code size}.
     */
    public static void cellScaled(GuiGraphicsExtractor g, Identifier atlas, int atlasW, int atlasH,
            int cell, int perRow, int index, float cx, float cy, float size, int tint) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx - size / 2f, cy - size / 2f);
        pose.scale(size / cell, size / cell);
        cell(g, atlas, atlasW, atlasH, cell, perRow, index, 0, 0, tint);
        pose.popMatrix();
    }

    /** Grouped number "164,807" — large values easy to read. */
    public static String grouped(long value) {
        // Locale.ROOT fixes the separator as a comma whatever the user's locale.
        return String.format(Locale.ROOT, "%,d", value);
    }
}
