package com.melnevex.core.client.ui;

import com.melnevex.core.client.help.DocumentationScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The menu family's common chrome: a framed panel around the {@link AbstractContainerScreen} canvas, where every slot sits
 * in a machined socket, status pins to the title band and the help control is a {@link UiButton}.
 * <p>
 * An opt-in <em>blueprint leaf</em> floats beside the panel: {@link #blueprint()} returns the recipe/pattern sheet, which
 * slides out from a latch tab. Whether it is open is remembered per screen class on the client in {@link #OPEN}.
 * <p>
 * Tooltips are collected under {@link #tips} while the screen draws and emitted by {@link #extractRenderState}, after
 * the vanilla render pass, so they land on a stratum above everything else.
 */
public abstract class UiContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /**
     * Height of the title band in panel coordinates; the two-pixel rule under it is drawn at this
     * row and the next.
     */
    protected static final int HEADER = 26;

    /** Width of the leaf's latch tab. */
    private static final int LATCH_W = 8;
    /**
     * The tab is hit-tested on exactly this box, while extraAreas reports it two pixels larger to
     * cover the drop shadow.
     */
    private static final int LATCH_H = 24;
    /**
     * Gap between the panel and the sheet; the sheet itself is 156 wide plus 3 for its shadow
     * throughout this class.
     */
    private static final int LEAF_GAP = 7;

    /** Screen classes whose leaf the player has opened; remembered on the client only. */
    private static final Set<Class<?>> OPEN = new HashSet<>();

    /**
     * Box in panel coordinates; the first box containing the mouse, searched from the newest,
     * supplies the tooltip.
     */
    private record Tip(int x, int y, int w, int h, int accent, List<Component> lines) {}

    protected final int accent;

    /** Seconds this frame took, published for any descendant that animates. */
    protected float dt;

    /**
     * Zero means no previous frame, so the next dt is 0 instead of the time since the epoch of
     * nanoTime.
     */
    private long lastFrame;
    /** Tips collected while drawing, emitted after the vanilla render pass. */
    private final List<Tip> tips = new ArrayList<>();

    /**
     * Cached at init so layout and input checks need not call blueprint() every time.
     */
    private boolean hasBlueprint;
    /** 0..1 growth of the leaf. */
    private float leaf;
    private boolean forceOpen;

    /** Left edge of the panel as {@link #init()} placed it. */
    private int homeLeft;
    /** Left edge currently applied to the widgets, so sliding back or retargeting moves only the difference. */
    private int placedLeft;

    /** The sheet last drawn, for hit-testing; only meaningful while the leaf is up. */
    private @Nullable UiBlueprint shownPrint;

    /**
     * Accent is an ARGB colour used for the title mark, the help button and default tooltip
     * borders.
     */
    protected UiContainerScreen(M menu, Inventory inventory, Component title, int classicWidth, int classicHeight, int accent) {
        super(menu, inventory, title, classicWidth, classicHeight);
        this.accent = accent;
    }

    /** What the status chip shows for the menu's current state. */
    protected abstract UiStatus status();

    /** The well's backdrop; slots are drawn by this frame, never by subclasses. */
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {}

    /** Widgets, meters and tooltips. Runs with the panel's origin translated to {@code (0,0)}-at-corner coordinates. */
    protected abstract void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY);

    /** Text drawn with the labels, after the title and status chip. */
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {}

    /** The coloured corner marking a slot's role, {@code 0} for none. */
    protected int slotAccent(Slot slot) {
        return 0;
    }

    /**
     * The item shown, dimmed, in an empty slot as an example of what belongs there. {@link ItemStack#EMPTY} shows
     * nothing.
     */
    protected ItemStack slotExample(Slot slot) {
        return ItemStack.EMPTY;
    }

    /** The guide topic behind the help button, {@code null} for none. */
    protected String helpTopic() {
        return null;
    }

    /** The tech tier this screen's machine belongs to, {@code null} for a screen with none. */
    protected com.melnevex.core.tier.@Nullable Tier tier() {
        return null;
    }

    /** The recipe / pattern sheet for this machine, {@code null} for a screen with nothing to follow. Called often. */
    protected @Nullable UiBlueprint blueprint() {
        return null;
    }

    @Override
    protected void init() {
        super.init();
        // Restart frame timing so the first frame after (re)initialising has no dt.
        lastFrame = 0L;

        // Both start equal so placeForLeaf moves widgets only by later differences; super.init has
        // just created them at leftPos.
        homeLeft = placedLeft = leftPos;
        hasBlueprint = blueprint() != null;
        // A reopened screen starts fully open or shut without animating, if the player left it
        // open.
        leaf = hasBlueprint && leafOpen() ? 1f : 0f;
        if (helpTopic() != null) {
            addRenderableWidget(new UiButton(leftPos + imageWidth - 25, topPos + 5, 16, 16, Component.literal("?"),
                    UiButton.Style.SECONDARY, () -> accent, this::openHelp));
        }
    }

    private void openHelp() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // The container is closed before switching, so the server is told the menu is gone; the
        // help screen has no way back to it.
        minecraft.player.closeContainer();
        minecraft.gui.setScreen(new DocumentationScreen(null, helpTopic()));
    }

    /** Whether the leaf is forced open or the player has opened it for this screen class. */
    private boolean leafOpen() {
        return forceOpen || OPEN.contains(getClass());
    }

    /**
     * Shows the leaf whether or not the player has opened it, until the latch is clicked.
     */
    public UiContainerScreen<M> withBlueprintOpen() {
        forceOpen = true;
        leaf = 1f;
        return this;
    }

    /**
     * Right of the panel when the whole group fits on screen or the leaf fits beside the panel's home position;
     * otherwise left.
     */
    private boolean leafOnRight() {
        // The group needs imageWidth + 163 (7 gap, 156 sheet); for a 176-wide panel that is 339,
        // which must fit within width - 8.
        return (groupWidth() <= width - 8)
                || (homeLeft + imageWidth + LEAF_GAP + 156 + 4 <= width);
    }

    private int groupWidth() {
        return imageWidth + LEAF_GAP + 156 + 3;
    }

    /**
     * Shifts the panel and its widgets towards the centre while the leaf is out, if the leaf would otherwise run past
     * the right edge. Eases out cubic with the leaf's growth.
     */
    private void placeForLeaf() {
        int target = homeLeft;
        if (hasBlueprint
                && homeLeft + groupWidth() > width - 4
                && groupWidth() <= width - 8) {
            // Centres the whole group, never closer than 4 pixels to the left edge.
            target = Math.max(4, (width - groupWidth()) / 2);
        }
        // At leaf 0 this is homeLeft and at 1 the target, so closing the leaf slides the panel
        // back home.
        int left = Math.round(homeLeft + (target - homeLeft) * Ui.easeOutCubic(leaf));
        if (left == placedLeft) {
            return;
        }
        // Widgets are shifted by the change since the last placement, not from home, so repeated
        // frames do not accumulate drift.
        int delta = left - placedLeft;
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget w) {
                w.setX(w.getX() + delta);
            }
        }
        leftPos = left;
        placedLeft = left;
    }

    /** Latch tab {x, y, w, h} relative to the panel. */
    private int[] latch() {
        // The tab overlaps the panel border by one pixel on whichever side the leaf opens.
        int x = leafOnRight() ? imageWidth - 1 : -LATCH_W + 1;
        return new int[] {x, 32, LATCH_W, LATCH_H};
    }

    /**
     * Screen areas outside the panel that this screen occupies: the latch and, while the leaf shows, the sheet.
     */
    public List<Rect2i> extraAreas() {
        List<Rect2i> out = new ArrayList<>();
        if (!hasBlueprint) {
            return out;
        }
        int[] l = latch();
        out.add(new Rect2i(leftPos + l[0], topPos + l[1], l[2] + 2, l[3] + 2));
        // A leaf that has nearly finished closing no longer reports the sheet area.
        if (leaf > 0.02f) {
            int lx = leafOnRight() ? leftPos + imageWidth + LEAF_GAP : leftPos - LEAF_GAP - 156;
            out.add(new Rect2i(lx, topPos, 156 + 3, imageHeight + 3));
        }
        return out;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The sheet is drawn, so it answers first: a widget under it must not take the click it appears to catch.
        if (hasBlueprint && leaf > 0.9f && shownPrint != null && shownPrint.click(event.x() - leftPos, event.y() - topPos)) {
            return true;
        }
        if (hasBlueprint) {
            int[] l = latch();
            double mx = event.x() - leftPos;
            double my = event.y() - topPos;
            if (mx >= l[0] && my >= l[1] && mx < l[0] + l[2] && my < l[1] + l[3]) {
                // Any latch click ends a forced open, so the toggle then follows the remembered
                // per-class state.
                forceOpen = false;
                // Toggles membership: remove succeeds when it was open, otherwise it is added.
                if (!OPEN.remove(getClass())) {
                    OPEN.add(getClass());
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a); // vanilla backdrop
        long now = System.nanoTime();
        // Capped at 0.1 seconds so a stalled frame does not jump animations forward.
        dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // Tips are rebuilt every frame; anything not queued this frame has no tooltip.
        tips.clear();

        leaf = Ui.approach(leaf, leafOpen() ? 1f : 0f, 18f, dt);
        // Must run before the translate below, because it can change leftPos.
        placeForLeaf();

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(leftPos, topPos);

        if (hasBlueprint) {
            // Drawn before the panel so the panel covers the sheet while it slides out from behind
            // it.
            drawLeaf(g, mouseX - leftPos, mouseY - topPos);
        }

        Ui.panel(g, 0, 0, imageWidth, imageHeight, 7, UiPalette.LINE, UiPalette.INK_3, UiPalette.INK_3);
        g.fill(6, 7, 9, 19, accent);
        g.fill(6, HEADER, imageWidth - 6, HEADER + 1, UiPalette.LINE);
        g.fill(6, HEADER + 1, imageWidth - 6, HEADER + 2, UiPalette.INK_4);

        drawBackdrop(g, mouseX - leftPos, mouseY - topPos);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                // The well is one pixel up and left of the slot so the 16-pixel item sits inside
                // the 18-pixel socket.
                UiSlot.draw(g, slot.x - 1, slot.y - 1, slotAccent(slot));
            }
        }
        drawBody(g, mouseX - leftPos, mouseY - topPos);
        drawExamples(g);
        pose.popMatrix();
    }

    /**
     * Shows what belongs in each empty slot that has an example. Drawn only when the slot is empty, so it can never
     * hide an item.
     */
    private void drawExamples(GuiGraphicsExtractor g) {
        List<Slot> shown = new ArrayList<>();
        for (Slot slot : menu.slots) {
            if (!slot.isActive() || slot.hasItem()) {
                continue;
            }
            ItemStack example = slotExample(slot);
            if (example.isEmpty()) {
                continue;
            }
            g.fakeItem(example, slot.x, slot.y);
            shown.add(slot);

            tip(slot.x - 1, slot.y - 1, 18, 18, slotAccent(slot) != 0 ? slotAccent(slot) : accent,
                    example.getHoverName(),
                    Component.translatable("gui.melnevex_core.example").withColor(UiPalette.TEXT_FAINT));
        }

        // Veil the examples on a later stratum so they read as placeholders rather than stock.
        if (shown.isEmpty()) {
            return;
        }
        // The veil goes on a later stratum because fakeItem renders above plain fills on the same
        // one.
        g.nextStratum();
        for (Slot slot : shown) {
            g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, Ui.alpha(UiPalette.INK_0, 0.62f));
        }
    }

    private void drawLeaf(GuiGraphicsExtractor g, int mx, int my) {
        boolean right = leafOnRight();

        if (leaf > 0.01f) {
            UiBlueprint print = blueprint();
            if (print != null) {
                int home = right ? imageWidth + LEAF_GAP : -LEAF_GAP - 156;
                // At leaf 0 the sheet is offset by its full width plus the gap, sitting behind the
                // panel; eased to 0 when open.
                int slide = Math.round((1f - Ui.easeOutCubic(leaf)) * (LEAF_GAP + 156)) * (right ? -1 : 1);
                // Clips to the area outside the panel on the leaf's side, so the sheet never shows
                // over the panel while sliding.
                g.enableScissor(right ? imageWidth : -leftPos, -topPos, right ? width - leftPos : 0, height - topPos);
                print.draw(g, font, home + slide, 0, imageHeight);
                g.disableScissor();
                // Stays set after the leaf closes; mouseClicked guards its use with the leaf's
                // growth.
                shownPrint = print;
            }
        }

        int[] l = latch();
        boolean hover = mx >= l[0] && my >= l[1] && mx < l[0] + l[2] && my < l[1] + l[3];
        UiBlueprint print = blueprint();
        int missing = print == null ? 0 : print.stepsMissing();

        Ui.chamfer(g, l[0] + 2, l[1] + 2, l[2], l[3], 1, 0x99000000);
        Ui.chamfer(g, l[0], l[1], l[2], l[3], 1, UiPalette.LINE);

        // Three states: hovered or open, calling for attention (steps missing), and put away.
        boolean calling = missing > 0 && !leafOpen();
        int face = hover || leafOpen() ? UiPalette.PRINT
                : calling ? Ui.mix(UiPalette.GOLD_DEEP, UiPalette.GOLD, Ui.pulse(1.8f))
                        : UiPalette.INK_4;
        g.fill(l[0] + 1, l[1] + 1, l[0] + l[2] - 1, l[1] + l[3] - 1, face);

        if (calling && !hover) {
            // Only one character fits on the tab, so ten or more steps show as "+".
            String n = missing > 9 ? "+" : Integer.toString(missing);
            g.text(font, n, l[0] + (l[2] - font.width(n)) / 2 + 1, l[1] + 2, UiPalette.LINE, false);
        }

        // The chevron points out from the panel while shut and back toward it while open.
        boolean pointRight = right != leafOpen();
        int cx = l[0] + l[2] / 2;
        // With a count showing, the chevron drops to the lower part of the tab to clear the digit.
        int cy = l[1] + (calling && !hover ? l[3] - 7 : l[3] / 2);
        for (int i = 0; i < 4; i++) {
            int dx = pointRight ? (i - 2) : (1 - i);
            g.fill(cx + dx, cy - 3 + i, cx + dx + 1, cy - 2 + i, UiPalette.TEXT);
            g.fill(cx + dx, cy + 3 - i, cx + dx + 1, cy + 4 - i, UiPalette.TEXT);
        }

        if (missing > 0) {
            tip(l[0], l[1], l[2], l[3], UiPalette.GOLD,
                    Component.translatable("gui.melnevex_core.blueprint"),
                    Component.translatable("gui.melnevex_core.blueprint.tip"),
                    Component.translatable(missing == 1 ? "gui.melnevex_core.blueprint.missing_one"
                                    : "gui.melnevex_core.blueprint.missing", missing)
                            .withColor(UiPalette.GOLD));
        } else {
            tip(l[0], l[1], l[2], l[3], UiPalette.PRINT_LINE,
                    Component.translatable("gui.melnevex_core.blueprint"),
                    Component.translatable("gui.melnevex_core.blueprint.tip"));
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;

        UiStatus status = status();
        // Leaves 20 pixels for the help button when there is one.
        int chipRight = imageWidth - 8 - (helpTopic() != null ? 20 : 0);
        int chipW = chip(g, status, chipRight);

        String name = title.getString().toUpperCase(Locale.ROOT);
        // The title starts at x 14, so the lane ends a little short of the chip.
        int room = chipRight - chipW - 22;
        if (Ui.eyebrowWidth(font, name) <= room) {
            Ui.eyebrow(g, font, name, 14, 9, UiPalette.TEXT);
        } else {
            // Too long for the lane: clip it so it never runs into the status chip.
            g.text(font, Ui.clip(font, name, room), 14, 9, UiPalette.TEXT, false);
        }

        drawForeground(g, mx, my);

        // Status line just above the player inventory, if there is one.
        int[] band = statusBand();
        // Null when there is no active player inventory slot to anchor to.
        if (band != null) {
            statusLine(g, band[0], band[1], band[2]);
        }
    }

    /** Coordinates and width for the status line above the player inventory, or {@code null} when there is no inventory to anchor to. */
    protected int @Nullable [] statusBand() {
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (Slot slot : menu.slots) {
            // Player inventory indices below 36 are the main grid and hotbar; other indices are
            // excluded.
            if (slot.container instanceof Inventory && slot.getContainerSlot() < 36 && slot.isActive()) {
                top = Math.min(top, slot.y);
                left = Math.min(left, slot.x);
                right = Math.max(right, slot.x + 16);
            }
        }
        if (top == Integer.MAX_VALUE) {
            return null;
        }
        // The line spans the inventory wells and sits 15 pixels above the top slot row.
        return new int[] {left - 1, top - 15, right - left + 2};
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);

        // Queued here because the button is a widget and draws outside drawBody.
        if (helpTopic() != null) {
            tip(imageWidth - 25, 5, 16, 16, accent,
                    Component.translatable("gui.melnevex_core.help"),
                    Component.translatable("gui.melnevex_core.help.tip"));
        }

        // An item tooltip already owns the screen: drawing ours over it would be two cards fighting.
        if ((hoveredSlot != null && hoveredSlot.hasItem()) || !menu.getCarried().isEmpty()) {
            return;
        }
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // Reversed so tips registered later (drawn on top) win.
        for (int i = tips.size() - 1; i >= 0; i--) {
            Tip t = tips.get(i);
            if (mx >= t.x && my >= t.y && mx < t.x + t.w && my < t.y + t.h) {
                g.nextStratum();
                UiTooltip.draw(g, font, t.lines, mouseX, mouseY, t.accent, width, height);
                return;
            }
        }
    }

    /**
     * Queues a tooltip for the box {@code (x,y,w,h)} in panel coordinates, shown when the mouse is over it.
     */
    protected void tip(int x, int y, int w, int h, int accent, Component... lines) {
        tips.add(new Tip(x, y, w, h, accent, List.of(lines)));
    }

    /** A caps eyebrow with a rule; the player inventory title is skipped. */
    protected void section(GuiGraphicsExtractor g, int x, int y, int w, Component label, int color) {
        String text = label.getString();
        // Matches both this screen's inventory title and the generic inventory name.
        if (text.equals(playerInventoryTitle.getString()) || text.equals(Component.translatable("container.inventory").getString())) {
            return; // the player section reads from the layout itself
        }
        String caps = text.toUpperCase(Locale.ROOT);
        int tw = Ui.eyebrow(g, font, caps, x, y, color, w);
        Ui.rule(g, x + tw + 3, y + 3, w - tw - 3, Ui.alpha(color, 0.30f));
    }

    /**
     * A status line showing the first sentence of the status detail, with the full detail as its tooltip. Drawn only
     * while there is a detail.
     */
    protected void statusLine(GuiGraphicsExtractor g, int x, int y, int w) {
        UiStatus status = status();
        if (status.detail() == null) {
            return;
        }
        String full = status.detail().getString();
        // Cuts at the first ". " and keeps the full stop; a detail with no such break shows whole.
        int stop = full.indexOf(". ");
        String line = stop > 0 ? full.substring(0, stop + 1) : full;

        int h = 11;
        g.fill(x, y, x + w, y + h, UiPalette.LINE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, UiPalette.TEXT);
        g.fill(x + 1, y + 1, x + 4, y + h - 1, status.color());
        Ui.ticker(g, font, line, x + 7, y + 2, w - 9, UiPalette.LINE);
        tip(x, y, w, h, status.color(), status.text(), status.detail());
    }

    private int chip(GuiGraphicsExtractor g, UiStatus status, int right) {
        String text = status.text().getString();
        // The eye's slot is reserved first so the chip ends before it, whatever the label is made of.
        int eyeW = UiEye.W * 2;
        // Six pixels separate the label from the eye, which is drawn at scale 2.
        int w = font.width(text) + 6 + eyeW;
        int x = right - w;
        int y = 6;
        g.text(font, text, x, y + 4, status.color(), false);
        // The class hash as seed keeps different screens' eyes out of step with each other.
        UiEye.draw(g, right - eyeW, y, 2, status.mood(), UiPalette.INK_3, getClass().hashCode());
        if (status.detail() != null) {
            tip(x, y - 1, w, 16, status.color(), status.text(), status.detail());
        }
        return w;
    }
}
