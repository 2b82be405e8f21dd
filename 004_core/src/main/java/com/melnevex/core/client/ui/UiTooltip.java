package com.melnevex.core.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * One tooltip look for everything: title, detail lines underneath.
 */
public final class UiTooltip {

    public static final int MAX_WIDTH = 190;

    /**
     * Draws a tooltip at the cursor. {@code lines.get(0)} is the title; the rest are detail lines.
     * The screen size keeps it on-screen by flipping to the cursor's other side.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, List<Component> lines,
                            int mouseX, int mouseY, int accent, int screenW, int screenH) {
        // An empty list draws nothing; the first element is always the title.
        if (lines.isEmpty()) return;

        List<FormattedCharSequence> title = font.split(lines.getFirst(), MAX_WIDTH);
        List<FormattedCharSequence> body = new ArrayList<>();
        // Each detail line wraps on its own, so one Component can become several rows.
        for (int i = 1; i < lines.size(); i++) body.addAll(font.split(lines.get(i), MAX_WIDTH));

        int w = 0;
        for (FormattedCharSequence s : title) w = Math.max(w, font.width(s));
        for (FormattedCharSequence s : body) w = Math.max(w, font.width(s));
        // 16 px covers the 9 px left inset with the accent stripe plus right padding.
        w += 16;
        // Rows are 10 px; 9 px frames the text, and 3 px more makes room for the divider only when
        // a body exists. A title with two body rows gives 9 + 30 + 3 = 42.
        int h = 9 + (title.size() + body.size()) * 10 + (body.isEmpty() ? 0 : 3);

        int x = mouseX + 12;
        int y = mouseY - 4;
        // Flips to the cursor's left when the right edge would pass the 2 px margin.
        if (x + w > screenW - 2) x = mouseX - w - 8;
        if (y + h > screenH - 2) y = screenH - 2 - h;
        // Clamping last means a tooltip wider or taller than the screen pins to the top-left
        // margin rather than going negative.
        x = Math.max(2, x);
        y = Math.max(2, y);

        // The shadow is drawn first so the frame covers all but its 3 px offset.
        Ui.chamfer(g, x + 3, y + 3, w, h, 2, 0xAA000000);           // shadow
        Ui.chamfer(g, x, y, w, h, 2, 0xFF0E0C0A);                   // frame
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF231F1B);     // base
        g.fill(x + 1, y + 1, x + 4, y + h - 1, accent);             // accent stripe

        int ty = y + 5;
        for (FormattedCharSequence s : title) {
            g.text(font, s, x + 9, ty, 0xFFF1E6D0, false);
            ty += 10;
        }
        if (!body.isEmpty()) {
            // A 1 px divider under the title, inset to line up with the text.
            g.fill(x + 9, ty, x + w - 5, ty + 1, 0xFF3A342C);
            ty += 3;
        }
        for (FormattedCharSequence s : body) {
            g.text(font, s, x + 9, ty, 0xFFCDBFA5, false);
            ty += 10;
        }
    }

    private UiTooltip() {}
}
