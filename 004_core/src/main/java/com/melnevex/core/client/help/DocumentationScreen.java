/*
 * Lays out and draws the guide: it takes the topic list once, cuts the chosen topic's pages into
 * sheets that fit the body area, and draws the current sheet, the tab column and the trail of
 * sheet marks. init() works out the panel geometry, runs paginate() and rebuilds the buttons.
 * choose() and turnTo() change topic or page, start the slide, play the page sound and call init()
 * again, so the sheets and the button states always follow the new state. The fields topic, page,
 * topicOffset, sheets and turn are shared between input handling, pagination and drawing.
 */
package com.melnevex.core.client.help;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiTrail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The field guide screen: a topic list on the left and the chosen topic's
 * pages, broken into sheets, on the right, with a trail of marks to jump
 * between sheets.
 */
public final class DocumentationScreen extends Screen {
    // --- the outer panel --------------------------------------------------------

    private static final int HEADER = 26;
    /**
     * Tab rows are spaced TAB_H + TAB_GAP = 20 px apart; tabAt, drawTabs and the visibleTopics
     * count all rely on that spacing.
     */
    private static final int TAB_H = 18;
    private static final int TAB_GAP = 2;
    private static final int LIST_W = 112;
    /**
     * Line height in pixels; every block height and every pagination count is a multiple of it.
     */
    private static final int LINE = 10;

    // --- paper shapes ------------------------------------------------------------

    /** An ALL-CAPS lead-in followed by its sentence: "WHY: ...", "PROOF: ...". */
    private static final Pattern LABEL = Pattern.compile("^([A-Z][A-Z ]{2,}):\\s*(.*)$");

    /** A numbered step: "2. Anchor four frames...". */
    private static final Pattern STEP = Pattern.compile("^(\\d{1,2})\\.\\s+(.*)$");

    private enum Kind {
        TEXT, LABEL, STEP, GAP
    }

    /**
     * One block ready to set: {@code lines} already broken to the column.
     */
    private record Block(Kind kind, String tag, List<FormattedCharSequence> lines, boolean first) {
        /**
         * A block's height is its line count times LINE plus a fixed extra for its kind. For
         * example, a 3-line LABEL is 36 px. paginate recovers the extra as height minus lines
         * times LINE, so a kind's height must stay linear in its line count.
         */
        int height() {
            return switch (kind) {
                case TEXT -> lines.size() * LINE;
                case LABEL -> lines.size() * LINE + 6;
                case STEP -> lines.size() * LINE + 2;
                case GAP -> 5;
            };
        }
    }

    /** One sheet of one topic page. */
    private record Sheet(String heading, List<Block> blocks) {
    }

    // --- the book ------------------------------------------------------------------

    private final Screen parent;
    /**
     * Taken once when the screen is built; topics registered later appear only on a new screen.
     */
    private final List<Documentation.Topic> topics = Documentation.topics();

    /**
     * Index into topics; stays 0 when the constructor finds no matching id.
     */
    private int topic;
    /**
     * Index into sheets; paginate clamps it, so any value set before init is safe to show.
     */
    private int page;
    /**
     * First tab row shown in the list; kept in [0, topics.size() - visibleTopics].
     */
    private int topicOffset;

    // Assigned by init().
    private int x;
    private int y;
    private int w;
    private int h;
    private int visibleTopics;
    private List<Sheet> sheets = List.of();

    /** Open tween start, nanoTime; 0 until first init. */
    private long opened;
    /** The in-flight page turn, 1.0 at the moment of flipping, decaying to 0. */
    private float turn;

    /**
     * Scans every topic, so if two mods use the same id, the later one in sorted order is opened.
     */
    public DocumentationScreen(Screen parent, String topicId) {
        super(Component.translatable("gui.melnevex_core.guide"));
        this.parent = parent;
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).id().equals(topicId)) {
                this.topic = i;
            }
        }
    }

    /**
     * Not range-checked here; paginate clamps it on the next init. Returns this so it can be
     * chained onto the constructor.
     */
    public DocumentationScreen atPage(int n) {
        this.page = n;
        return this;
    }

    private static Component tr(String key) {
        return Component.translatable("gui.melnevex_core.guide." + key);
    }

    private int pageX() {
        return x + LIST_W + 22;
    }

    private int pageW() {
        return w - LIST_W - 34;
    }

    /**
     * With h = 330, bodyBottom - bodyTop = 330 - 26 - 60 = 244 px of room, which is 24 text lines.
     */
    private int bodyTop() {
        return y + HEADER + 30;
    }

    private int bodyBottom() {
        return y + h - 30;
    }

    @Override
    protected void init() {
        // The open tween starts only once, not on every re-init.
        if (opened == 0L) {
            opened = System.nanoTime();
        }
        clearWidgets();
        // The panel is capped at 540 by 330 and shrinks to leave a 6 px margin on each side in
        // small windows.
        w = Math.min(540, width - 12);
        h = Math.min(330, height - 12);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // With h = 330 this is (330 - 26 - 14) / 20 = 14 rows, and never less than 1.
        visibleTopics = Math.max(1, (h - HEADER - 14) / (TAB_H + TAB_GAP));
        keepTopicVisible();

        // Must run after the geometry above, since the sheet width and the room come from w and h.
        paginate();

        addRenderableWidget(new UiButton(x + w - 24, y + 5, 16, 16, Component.empty(),
                UiButton.Style.GHOST, () -> -3293275, this::onClose)
                .icon(UiIcon.CROSS, 10f));
        UiButton prev = addRenderableWidget(new UiButton(pageX() - 4, y + h - 25, 18, 16,
                Component.literal("<"), UiButton.Style.GHOST, () -> -19687, () -> turnTo(page - 1)));
        UiButton next = addRenderableWidget(new UiButton(pageX() + pageW() - 14, y + h - 25, 18, 16,
                Component.literal(">"), UiButton.Style.GHOST, () -> -19687, () -> turnTo(page + 1)));
        // Set after paginate has clamped page, so the arrows match the actual sheet count.
        prev.active = page > 0;
        next.active = page + 1 < sheets.size();
    }

    /**
     * Moves the window by as little as needed. For example, topic 20 with 14 visible rows and
     * offset 0 gives offset 7; the clamp then keeps the window inside the list.
     */
    private void keepTopicVisible() {
        if (topic < topicOffset) {
            topicOffset = topic;
        }
        if (topic >= topicOffset + visibleTopics) {
            topicOffset = topic - visibleTopics + 1;
        }
        topicOffset = Math.clamp(topicOffset, 0, Math.max(0, topics.size() - visibleTopics));
    }

    /**
     * An out-of-range choice is ignored, so Q on the last topic or R on the first does nothing. A
     * new topic always opens at its first sheet.
     */
    private void choose(int choice) {
        if (choice < 0 || choice >= topics.size() || choice == topic) {
            return;
        }
        topic = choice;
        page = 0;
        turn = 1f;
        flip();
        init();
    }

    /**
     * Bounds are checked against the current sheets, so scrolling or key presses past either end
     * stop silently.
     */
    private void turnTo(int to) {
        if (to < 0 || to >= sheets.size() || to == page) {
            return;
        }
        page = to;
        turn = 1f;
        flip();
        init();
    }

    private void flip() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f, 0.5f));
    }

    // --- pagination --------------------------------------------------------------

    private void paginate() {
        List<Sheet> result = new ArrayList<>();
        int room = bodyBottom() - bodyTop();
        for (Documentation.Page entry : topics.get(topic).pages()) {
            List<Block> blocks = blocks(entry.body());
            List<Block> sheet = new ArrayList<>();
            int used = 0;
            for (Block b : blocks) {
                // A gap is never put at the top of a sheet.
                if (b.kind() == Kind.GAP && sheet.isEmpty()) {
                    continue;
                }
                if (used + b.height() <= room) {
                    sheet.add(b);
                    used += b.height();
                    continue;
                }
                // The block does not fit: as many lines as fit stay on this
                // sheet, the rest moves on.
                List<FormattedCharSequence> lines = b.lines();
                // The pixels that are not lines, for example 6 for a LABEL.
                int extra = b.height() - lines.size() * LINE;
                // Lines that still fit. Example: room 244, used 220, LABEL extra 6 gives (244 -
                // 220 - 6) / 10 = 1 line staying on this sheet. A GAP never splits; it only ends
                // the sheet.
                int fit = (b.kind() == Kind.GAP) ? 0 : Math.max(0, (room - used - extra) / LINE);
                if (fit > 0 && fit < lines.size()) {
                    sheet.add(new Block(b.kind(), b.tag(), lines.subList(0, fit), b.first()));
                    lines = lines.subList(fit, lines.size());
                }
                // If the block was the first on its sheet, nothing is emitted, so no empty sheet
                // appears.
                if (!sheet.isEmpty()) {
                    result.add(new Sheet(entry.title(), List.copyOf(sheet)));
                }
                sheet.clear();
                used = 0;
                // A gap that did not fit is dropped rather than carried to the next sheet.
                if (b.kind() == Kind.GAP) {
                    continue;
                }
                // The remainder starts a fresh sheet; split it outright when it
                // is still too long for one.
                int perPage = Math.max(1, (room - extra) / LINE);
                // The identity test is true only when nothing was split off above, so the tag or
                // numeral is drawn on the first piece of a block only.
                boolean firstPart = lines == b.lines() && b.first();
                while (lines.size() > perPage) {
                    result.add(new Sheet(entry.title(), List.<Block>of(
                            new Block(b.kind(), b.tag(), lines.subList(0, perPage), firstPart))));
                    lines = lines.subList(perPage, lines.size());
                    firstPart = false;
                }
                Block rest = new Block(b.kind(), b.tag(), lines, firstPart);
                sheet.add(rest);
                used = rest.height();
            }
            // A page that yields no blocks gets a heading-only sheet only while no sheet exists
            // yet. A topic with no pages at all leaves sheets empty, and drawing then skips the
            // sheet.
            if (!sheet.isEmpty() || result.isEmpty()) {
                result.add(new Sheet(entry.title(), List.copyOf(sheet)));
            }
        }
        this.sheets = List.copyOf(result);
        // With no sheets, page becomes 0.
        this.page = Math.clamp(page, 0, Math.max(0, sheets.size() - 1));
    }

    /** Breaks one body into blocks at the sheet's measure. */
    private List<Block> blocks(String body) {
        List<Block> out = new ArrayList<>();
        int width = pageW();
        // The limit -1 keeps trailing empty strings, so trailing newlines become GAP blocks.
        for (String paragraph : body.split("\n", -1)) {
            if (paragraph.isBlank()) {
                out.add(new Block(Kind.GAP, "", List.of(), true));
                continue;
            }
            Matcher label = LABEL.matcher(paragraph);
            Matcher step = STEP.matcher(paragraph);
            // LABEL is tested before STEP. The label needs at least three capitals or spaces
            // before the colon, so "WHY: ..." gives the tag WHY.
            if (label.matches()) {
                String tag = label.group(1).toUpperCase(Locale.ROOT);
                // drawSheet recomputes this same indent to place the lines, so the two must change
                // together.
                int indent = Ui.eyebrowWidth(font, tag) + 12;
                out.add(new Block(Kind.LABEL, tag,
                        font.split(Component.literal(label.group(2)), width - indent - 6), true));
            } else if (step.matches()) {
                // The wrap width leaves the same 18 px that drawSheet uses to indent step text.
                out.add(new Block(Kind.STEP, step.group(1),
                        font.split(Component.literal(step.group(2)), width - 18), true));
            } else {
                out.add(new Block(Kind.TEXT, "",
                        font.split(Component.literal(paragraph), width), true));
            }
        }
        return out;
    }

    // --- input -------------------------------------------------------------------

    private int tabAt(double mx, double my) {
        if (mx < x + 8 || mx >= x + 10 + LIST_W) {
            return -1;
        }
        // Rows are 20 px apart, and the 2 px gap counts as part of the row above. For example, 45
        // px below the list top gives row 2.
        int row = (int) Math.floor((my - (y + HEADER + 8)) / (double) (TAB_H + TAB_GAP));
        // The my test comes first because floor gives negative rows above the list.
        if (my < y + HEADER + 8 || row >= visibleTopics) {
            return -1;
        }
        int i = topicOffset + row;
        return i < topics.size() ? i : -1;
    }

    private int printAt(double mx, double my) {
        int[] trail = trail();
        if (my < trail[1] - 3 || my > trail[1] + 7) {
            return -1;
        }
        // Marks are 8 px apart, with 2 px of slack to the left. For example, mx = trail x + 13
        // gives (13 + 2) / 8 = slot 1. The band runs from 3 px above the baseline to 7 px below
        // it.
        int slot = (int) Math.floor((mx - trail[0] + 2) / 8.0);
        return (slot >= 0 && slot < sheets.size()) ? slot : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button picks tabs or marks; other clicks go to the screen.
        if (event.button() == 0) {
            int tab = tabAt(event.x(), event.y());
            if (tab >= 0) {
                choose(tab);
                return true;
            }
            int print = printAt(event.x(), event.y());
            if (print >= 0) {
                turnTo(print);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (dy == 0) {
            return super.mouseScrolled(mx, my, dx, dy);
        }
        // Scrolling over the tab column moves the list; anywhere else it turns sheets. A positive
        // dy goes up or back.
        if (mx < x + LIST_W + 16) {
            topicOffset = Math.clamp(topicOffset + (dy > 0 ? -1 : 1), 0, Math.max(0, topics.size() - visibleTopics));
        } else {
            turnTo(page + (dy > 0 ? -1 : 1));
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key codes: K/P back a sheet, N/O forward, Q next topic, R previous topic.
        switch (event.key()) {
            // Each case returns true even when the move is blocked at an end, so the key is
            // consumed either way.
            case 75, 80 -> {
                turnTo(page - 1);
                return true;
            }
            case 78, 79 -> {
                turnTo(page + 1);
                return true;
            }
            case 81 -> {
                choose(topic + 1);
                return true;
            }
            case 82 -> {
                choose(topic - 1);
                return true;
            }
            default -> {
                return super.keyPressed(event);
            }
        }
    }

    /** The print trail's x and baseline, shared by layout and hit-testing. */
    private int[] trail() {
        int n = sheets.size();
        // Total trail width: for 4 sheets, 3 × 8 + 5 = 29 px, centred under the page.
        int tw = (n - 1) * 8 + 5;
        return new int[] {pageX() + (pageW() - tw) / 2, y + h - 21};
    }

    // --- render: the panel, the tabs, the sheet, the trail -----------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // A fade over 0.2 s from the first open; re-inits do not restart it.
        float fade = Ui.easeOutCubic((System.nanoTime() - opened) / 1_000_000_000f / 0.2f);
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) {
            g.blurBeforeThisStratum();
        }
        g.fill(0, 0, width, height, Ui.alpha(-939128304, fade));
        // Moves turn toward 0 once per drawn frame, using a fixed step argument rather than
        // partialTick; drawSheet reads it for the slide.
        turn = Ui.approach(turn, 0f, 7f, 1f / 60f);

        // --- the panel and its header.
        Ui.panel(g, x, y, w, h, 7, -15856630, -14014943, -14014943);
        g.fill(x + 6, y + 7, x + 9, y + HEADER - 7, -12592976);
        g.fill(x + 6, y + HEADER, x + w - 6, y + HEADER + 1, -15856630);
        g.fill(x + 6, y + HEADER + 1, x + w - 6, y + HEADER + 2, -12962772);
        Ui.eyebrow(g, font, tr("eyebrow").getString(), x + 14, y + 9, -923952);

        // --- the page plate.
        int px = pageX() - 8;
        // The plate reaches 8 px beyond the text column on each side.
        int py = y + HEADER + 8;
        int pw = pageW() + 16;
        int ph = h - HEADER - 14;
        Ui.plate(g, px, py, pw, ph, -14475493, true);
        // Gets the plate's left edge so the chosen tab can run into it.
        drawTabs(g, mx, my, px);
        if (!sheets.isEmpty()) {
            // Safe because paginate keeps page inside sheets.
            drawSheet(g, sheets.get(page));
        }
        drawTrail(g, mx, my);
    }

    private void drawTabs(GuiGraphicsExtractor g, int mx, int my, int pageLeft) {
        int hover = tabAt(mx, my);
        for (int row = 0; row < visibleTopics && topicOffset + row < topics.size(); row++) {
            int i = topicOffset + row;
            int ty = y + HEADER + 8 + row * (TAB_H + TAB_GAP);
            int tx = x + 10;
            boolean chosen = i == topic;
            boolean over = i == hover;
            if (chosen) {
                // The chosen tab runs on into the page plate.
                Ui.chamfer(g, tx, ty, pageLeft - tx + 1, TAB_H, 1, -15856630);
                g.fill(tx + 1, ty + 1, pageLeft + 1, ty + TAB_H - 1, -14475493);
                g.fill(tx + 1, ty + 1, tx + 3, ty + TAB_H - 1, -12592976);
            } else if (over) {
                Ui.chamfer(g, tx, ty, LIST_W, TAB_H, 1, -15856630);
                g.fill(tx + 1, ty + 1, tx + LIST_W - 1, ty + TAB_H - 1, -12962772);
            }
            String name = Ui.clip(font, topics.get(i).title(), LIST_W - 12);
            // The chosen and hovered tabs share the bright colour; only their backgrounds differ.
            int color = chosen ? -923952 : over ? -923952 : -3293275;
            g.text(font, name, tx + 7, ty + 5, color, false);
        }
        // The scrollbar appears only when some tabs are hidden.
        if (topics.size() > visibleTopics) {
            int top = y + HEADER + 8;
            int span = visibleTopics * (TAB_H + TAB_GAP) - TAB_GAP;
            // Example: 14 of 28 topics visible gives span 278 and thumb 139 px, never below 8.
            int thumb = Math.max(8, span * visibleTopics / topics.size());
            // The thumb moves in proportion to the offset. For example, offset 7 of a maximum 14
            // puts it 69 px down.
            int at = top + (span - thumb) * topicOffset / Math.max(1, topics.size() - visibleTopics);
            g.fill(x + 6, top, x + 7, top + span, -12962772);
            g.fill(x + 5, at, x + 8, at + thumb, -10858426);
        }
    }

    private void drawSheet(GuiGraphicsExtractor g, Sheet sheet) {
        int left = pageX();
        int width = pageW();
        // At a turn of 1 the sheet starts 6 px to the right and slides back to its place.
        int slide = Math.round(Ui.easeOutCubic(turn) * 6f);
        left += slide;

        // Running head + rule, present on every sheet.
        String heading = sheet.heading().toUpperCase(Locale.ROOT);
        int hw = Ui.eyebrow(g, font, heading, left, y + HEADER + 15, -19687, width);
        // The slide is subtracted so the rule still ends at the column's right edge.
        Ui.rule(g, left + hw + 3, y + HEADER + 18, width - hw - 3 - slide, Ui.alpha(-19687, 0.35f));

        int yy = bodyTop();
        for (Block b : sheet.blocks()) {
            switch (b.kind()) {
                case TEXT -> {
                    for (int i = 0; i < b.lines().size(); i++) {
                        g.text(font, b.lines().get(i), left, yy + i * LINE, -923952, false);
                    }
                }
                case LABEL -> {
                    // Only the GOAL tag uses the accent colour; every other label uses the stripe
                    // colour.
                    int color = b.tag().equals("GOAL") ? -19687 : -12592976;
                    int indent = Ui.eyebrowWidth(font, b.tag()) + 12;
                    // The label bar: a chamfered chip with a stripe in the
                    // label's colour, the tag set beside the lines.
                    int bh = b.height() - 2;
                    Ui.chamfer(g, left - 2, yy - 1, width + 2 - slide, bh, 1, -15856630);
                    g.fill(left - 1, yy, left + width - 1 - slide, yy + bh - 2, -12962772);
                    g.fill(left - 1, yy, left + 1, yy + bh - 2, color);
                    // Pieces split off by paginate draw the bar but not the tag again.
                    if (b.first()) {
                        Ui.eyebrow(g, font, b.tag(), left + 5, yy + 3, color);
                    }
                    for (int i = 0; i < b.lines().size(); i++) {
                        g.text(font, b.lines().get(i), left + indent, yy + 3 + i * LINE, -923952, false);
                    }
                }
                case STEP -> {
                    // As with labels, only the first piece of a step shows its numeral.
                    if (b.first()) {
                        // The step mark: a little chamfered lozenge with the numeral.
                        Ui.chamfer(g, left, yy - 1, 13, 11, 1, -15856630);
                        g.fill(left + 1, yy, left + 12, yy + 9, -12962772);
                        g.fill(left + 1, yy + 8, left + 12, yy + 9, -3703040);
                        Ui.textCentered(g, font, Component.literal(b.tag()), left + 7, yy + 1, -19687, false);
                    }
                    for (int i = 0; i < b.lines().size(); i++) {
                        g.text(font, b.lines().get(i), left + 18, yy + i * LINE, -923952, false);
                    }
                }
                case GAP -> {
                }
            }
            // Advances by the same height() that paginate measured, so a sheet never overflows the
            // room it was cut for.
            yy += b.height();
        }
    }

    private void drawTrail(GuiGraphicsExtractor g, int mx, int my) {
        // A single sheet has no trail.
        if (sheets.size() < 2) {
            return;
        }
        int[] t = trail();
        int hover = printAt(mx, my);
        for (int i = 0; i < sheets.size(); i++) {
            // The current sheet is brightest, then the hovered mark, then sheets already passed,
            // then those still ahead.
            int c = i == page ? -19687
                    : i == hover ? -3293275
                    : i < page ? -3703040 : -10858426;
            // Odd marks sit 2 px higher than even ones, giving a zigzag.
            UiTrail.print(g, t[0] + i * 8, t[1] + (i % 2 == 0 ? 2 : 0), c);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the guide is open.
        return false;
    }
}
