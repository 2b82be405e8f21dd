/*
 * Draws the player's magic progress in a fixed design space and switches between an overview and
 * one school's page, kept in the nullable page field. body draws the header and the tab row, then
 * hands off to overviewBody or pageBody. clickedDesign tests clicks against the same tab geometry
 * to change page. Progress is read again on every draw and click from the client player's
 * grimoire, falling back to an empty state and a breadth of 1 when there is no client or player.
 * overview() and page() return the screen, so a caller can pick the starting page right after
 * constructing it.
 */
package com.melnevex.magic.client.grimoire;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.magic.client.GlyphIcons;
import com.melnevex.magic.client.MagicUi;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The grimoire: the player's progress in magic. The overview lists every school with its rank
 * and pace; a school's page shows its rank trail, its marks, the pace the other schools leave it,
 * and its glyphs, each with what keeps it back.
 */
public final class GrimoireScreen extends UiScaledScreen {

    /**
     * W and H go to the base screen with the accent colour and also bound the layout here: the
     * header's right edge sits at W - 10, and overview rows stop once they pass H - 12.
     */
    private static final int W = 320;
    private static final int H = 220;
    private static final int TAB_Y = 24;
    private static final int TAB_H = 14;
    /**
     * Body content starts 8 pixels below the tab row, which ends at TAB_Y + TAB_H = 38.
     */
    private static final int BODY_Y = 46;
    private static final int ROW_H = 10;
    /**
     * Glyph icons sit in CELL-sized squares on a CELL + 4 = 22 pixel stride, 14 to a row. The last
     * column spans 10 + 13 * 22 = 296 to 314, which stays inside W.
     */
    private static final int CELL = 18;

    /** The page shown; null for the overview. */
    private @Nullable School page;

    public GrimoireScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.melnevex_magic.grimoire.title"), parent, W, H, 0xFFB78CFF);
    }

    /** Opens on the overview. */
    public GrimoireScreen overview() {
        this.page = null;
        return this;
    }

    /** Opens on one school's page. */
    public GrimoireScreen page(School school) {
        this.page = school;
        return this;
    }

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.grimoire." + key, args);
    }

    private GrimoireState state() {
        // Falls back to the empty state when no client or player exists, so drawing never needs a
        // player to be present.
        return minecraft == null || minecraft.player == null ? GrimoireState.EMPTY : Grimoire.of(minecraft.player).state();
    }

    private int breadth() {
        // Breadth falls back to 1 without a player, so pace is never computed from zero.
        return minecraft == null || minecraft.player == null ? 1 : Grimoire.of(minecraft.player).breadth();
    }

    @Override
    protected void layout() {
    }

    /** The tab row: the overview, then every school met (the rest as unknown tabs). */
    private int tabX(int i) {
        // Slot 0 is the overview tab and slot i + 1 is School.SCHOOLS[i]. Tabs are 16 wide on an
        // 18 stride, leaving 2-pixel gaps; for example, slot 2 spans x 46 to 62.
        return 10 + i * 18;
    }

    @Override
    protected boolean clickedDesign(double x, double y) {
        // Uses the same bounds that body draws, so the hit areas match the drawn tabs.
        if (y >= TAB_Y && y < TAB_Y + TAB_H) {
            if (x >= tabX(0) && x < tabX(0) + 16) {
                overview();
                return true;
            }
            List<School> schools = School.SCHOOLS;
            for (int i = 0; i < schools.size(); i++) {
                int tx = tabX(i + 1);
                // A school not yet met draws as an unknown tab and is not clickable here; the
                // click falls through and the method returns false.
                if (x >= tx && x < tx + 16 && state().met(schools.get(i))) {
                    page(schools.get(i));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        GrimoireState state = state();
        Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT), 10, 8, 0xFFB78CFF);
        Ui.textRight(g, font, tr("breadth", breadth()), W - 10, 8, 0xFFCDBFA5, false);

        // Tabs: the overview, then each school.
        MagicUi.tab(g, font, tabX(0), TAB_Y, 16, TAB_H, "*", School.COMMON, 0xFFB78CFF, page == null,
                false, false);
        List<School> schools = School.SCHOOLS;
        for (int i = 0; i < schools.size(); i++) {
            School s = schools.get(i);
            // Hover is worked out for unknown tabs as well, so they can highlight even though
            // clicking them does nothing.
            boolean hover = mx >= tabX(i + 1) && mx < tabX(i + 1) + 16 && my >= TAB_Y && my < TAB_Y + TAB_H;
            if (state.met(s)) {
                MagicUi.tab(g, font, tabX(i + 1), TAB_Y, 16, TAB_H, "", s, s.accent(), s == page, hover, state.rested(s));
            } else {
                MagicUi.unknownTab(g, font, tabX(i + 1), TAB_Y, 16, TAB_H, hover);
            }
        }

        if (page == null) overviewBody(g, state);
        else pageBody(g, state, page, mx, my);
    }

    /** Every school met, with its rank, its marks and the pace it is learnt at. */
    private void overviewBody(GuiGraphicsExtractor g, GrimoireState state) {
        // Only met schools are listed, in School.SCHOOLS order. With none met, the page shows a
        // hint on how to start instead.
        List<School> met = School.SCHOOLS.stream().filter(state::met).toList();
        if (met.isEmpty()) {
            g.text(font, tr("none"), 10, BODY_Y, 0xFFCDBFA5, false);
            g.text(font, tr("none.how"), 10, BODY_Y + 12, 0xFFA0937D, false);
            return;
        }
        int y = BODY_Y;
        for (School s : met) {
            MagicUi.pip(g, s, 10, y);
            g.text(font, Component.translatable(s.langKey()), 20, y, s.accent(), false);
            g.text(font, tr("rank", state.rank(s)), 120, y, 0xFFF1E6D0, false);
            // Pace depends on breadth, so both the bar and the percentage get the same breadth
            // value.
            MagicUi.paceBar(g, 170, y + 2, 80, 4, state, s, breadth());
            g.text(font, Component.literal(Progression.percent(state.pace(s, breadth())) + "%"), 256, y, 0xFFCDBFA5, false);
            // The amber "!" flags a school whose progress waits on a mark.
            if (state.waitingOnMark(s)) g.text(font, Component.literal("!"), W - 14, y, 0xFFFFB319, false);
            y += ROW_H + 2;
            // Rows are 12 pixels apart from y 46. After 14 rows, y reaches 214 > 208, so at most
            // 14 schools are shown.
            if (y > H - 12) break;
        }
    }

    /** One school: its trail, marks, pace, and glyphs. */
    private void pageBody(GuiGraphicsExtractor g, GrimoireState state, School school, int mx, int my) {
        int accent = school.accent();
        g.text(font, Component.translatable(school.langKey()), 10, BODY_Y, accent, false);
        Ui.textRight(g, font, tr("rank", state.rank(school)), W - 10, BODY_Y, 0xFFF1E6D0, false);
        MagicUi.trail(g, 10, BODY_Y + 14, 20, state, school, true);

        // Marks start 44 pixels below the title, under the rank trail. Each mark's column is 90
        // pixels per ordinal, and marks not yet earned are greyed.
        int y = BODY_Y + 44;
        for (Mark m : Mark.values()) {
            boolean has = state.has(school, m);
            g.text(font, Component.translatable(m.langKey()), 10 + m.ordinal() * 90, y,
                    has ? accent : 0xFF5A5046, false);
        }
        y += ROW_H + 4;
        g.text(font, tr("pace"), 10, y, 0xFFCDBFA5, false);
        MagicUi.paceBar(g, 60, y + 2, 180, 4, state, school, breadth());
        g.text(font, Component.literal(Progression.percent(state.pace(school, breadth())) + "%"), 246, y, 0xFFCDBFA5, false);
        if (state.rested(school)) g.text(font, tr("rested"), 10, y + ROW_H + 2, 0xFFA0937D, false);

        // The glyph grid starts two rows plus 6 pixels below the pace line, which leaves room for
        // the optional "rested" note.
        y += 2 * ROW_H + 6;
        List<Glyph> glyphs = Glyphs.ofSchool(school);
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph glyph = glyphs.get(i);
            // Index i goes to column i % 14 and row i / 14; for example, glyph 15 lands in column
            // 1 of the second row.
            int x = 10 + (i % 14) * (CELL + 4);
            int gy = y + (i / 14) * (CELL + 4);
            // A null reason means the glyph can be written. Any reason dims the icon to 30% alpha
            // and takes the description's place in the tooltip.
            Component why = minecraft != null && minecraft.player != null
                    ? Access.whyNotWrite(minecraft.player, glyph) : null;
            GlyphIcons.draw(g, glyph, x + CELL / 2f, gy + CELL / 2f, CELL * 0.8f,
                    why == null ? glyph.color() : Ui.alpha(glyph.color(), 0.3f));
            tip(x, gy, CELL, CELL, mx, my, glyph.color(),
                    why == null
                            ? new Component[] {Component.translatable(glyph.langKey()).withColor(glyph.color()),
                                    Component.translatable(glyph.langKey() + ".desc")}
                            : new Component[] {Component.translatable(glyph.langKey()).withColor(glyph.color()), why});
        }
    }
}
