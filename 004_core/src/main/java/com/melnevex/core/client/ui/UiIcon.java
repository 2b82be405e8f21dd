package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Small glyphs drawn from a single icon atlas, one cell per constant in declaration order.
 */
public enum UiIcon {
    /**
     * Add constants only at the end, in step with new atlas cells.
     */
    BOOK, PERSON, PLUS, MINUS, STAR, CHECK, SPARK, CROSS;

    public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("melnevex_core", "textures/gui/ui/icons.png");

    /** At 1:1; {@link #drawScaled} covers the enlarged cases. */
    public void draw(GuiGraphicsExtractor g, int x, int y, int color) {
        // Eight 16-pixel cells across a 128-wide atlas, picked by ordinal, so reordering constants
        // changes the glyph drawn.
        Ui.cell(g, ATLAS, 128, 16, 16, 8, ordinal(), x, y, color);
    }

    public void drawScaled(GuiGraphicsExtractor g, float cx, float cy, float size, int color) {
        Ui.cellScaled(g, ATLAS, 128, 16, 16, 8, ordinal(), cx, cy, size, color);
    }
}
