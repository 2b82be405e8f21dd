package com.melnevex.core.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * A fixed-size design, centred and scaled down to fit the window with a 4-px margin. The transform is
 * applied once here: {@code Ui} paints in design pixels and the input/render overrides move to design
 * space before the base screen dispatches events, so widgets don't each repeat the maths.
 */
public abstract class UiScaledScreen extends Screen {

    protected final Screen parent;
    protected final int w, h, accent;
    /**
     * Design to screen: screen = o + design * scale. Set in init; dx and dy invert it.
     */
    protected float scale = 1, ox, oy;
    /** Seconds since the previous frame, capped at 0.1; drives eased animations. */
    protected float dt;
    /**
     * Zero means "not yet". init stamps opened, and the first frame stamps lastFrame.
     */
    private long opened, lastFrame;

    /** The tooltip to show — see {@link #tip}. Reset before {@link #body} and drawn over everything. */
    private List<Component> tipLines;
    /**
     * Meaningful only while tipLines is non-null; null means no tooltip this frame.
     */
    private int tipAccent;

    protected UiScaledScreen(Component title, Screen parent, int w, int h, int accent) {
        super(title);
        this.parent = parent;
        this.w = w;
        this.h = h;
        this.accent = accent;
    }

    @Override
    protected void init() {
        // Only set once, so a resize calling init again doesn't replay the enter animation.
        if (opened == 0L) opened = System.nanoTime();
        // Scales down only, never up; the 8 is the 4-px margin on each side. Example: a
        // 400-px-high window with H 252 gives min(1, 392/252), so scale 1.
        scale = Math.min(1f, Math.min((width - 8f) / w, (height - 8f) / h));
        // Centres the scaled panel. Example: window width 500, w 300, scale 1 gives ox 100.
        ox = (width - w * scale) / 2f;
        oy = (height - h * scale) / 2f;
        // Clears widgets first, because init runs again on every resize and would otherwise add
        // duplicate buttons.
        clearWidgets();
        // The close button sits in design coordinates at the panel's top-right, 24 px in from its
        // right edge.
        addRenderableWidget(new UiButton(w - 24, 6, 16, 16, Component.empty(), UiButton.Style.GHOST,
                () -> 0xFFCDBFA5, this::onClose).icon(UiIcon.CROSS, 10f));
        layout();
    }

    /**
     * Runs at the end of every init, after the widgets are cleared and the close button re-added,
     * so it is where subclasses add widgets, in design coordinates.
     */
    protected abstract void layout();

    /** Everything in design space. Widget-free: buttons are the base class's job. */
    protected abstract void body(GuiGraphicsExtractor g, int mx, int my);

    /**
     * Does this design-space rect own the cursor, and what does hovering it say? Call for every target
     * during {@link #body}; the last call whose rect contains the point wins (draw order).
     */
    protected void tip(int x, int y, int w, int h, int mx, int my, int accent, Component... lines) {
        // Half-open rect: the right and bottom edges are outside it.
        if (mx >= x && my >= y && mx < x + w && my < y + h) {
            tipLines = List.of(lines);
            tipAccent = accent;
        }
    }

    private double dx(double sx) {
        return (sx - ox) / scale;
    }

    private double dy(double sy) {
        return (sy - oy) / scale;
    }

    private MouseButtonEvent toDesign(MouseButtonEvent e) {
        // Only the position is converted; the button info passes through unchanged.
        return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
    }

    /**
     * Clicks on custom design-space regions. Checked before the widgets get the click; return true to
     * consume it.
     */
    protected boolean clickedDesign(double mx, double my) {
        return false;
    }

    /**
     * Translate screen-space input into the design space this class renders in, so widget hitboxes match
     * where the widgets are drawn.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Custom regions get the click first using design coordinates; widgets receive the click
        // converted the same way.
        return clickedDesign(dx(event.x()), dy(event.y())) || super.mouseClicked(toDesign(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toDesign(event));
    }

    @Override
    public void mouseMoved(double sx, double sy) {
        super.mouseMoved(dx(sx), dy(sy));
    }

    @Override
    public boolean mouseScrolled(double sx, double sy, double hs, double vs) {
        // Only the cursor position is converted; the scroll amounts pass through unchanged.
        return super.mouseScrolled(dx(sx), dy(sy), hs, vs);
    }

    /** Enter animation: the panel slides up 10 px as it settles. */
    private void transform(GuiGraphicsExtractor g) {
        float age = (System.nanoTime() - opened) / 1_000_000_000f;
        float arrive = Ui.easeOutCubic(age / 0.30f);
        // Example: at age 0 the panel is 10 px low; at 0.30 s and after it is in place.
        g.pose().translate(ox, oy + (1f - arrive) * 10f);
        g.pose().scale(scale, scale);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        long now = System.nanoTime();
        // The first frame gets 0, and long pauses are capped at 0.1 s, so animations never jump
        // too far in one frame.
        dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // The backdrop fades in over 0.20 s, faster than the 0.30 s slide.
        float fade = Ui.easeOutCubic((now - opened) / 1_000_000_000f / 0.20f);
        // Blur the world behind the panel when the menu blur option is on.
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, Ui.alpha(0xB8040609, fade));
        Matrix3x2fStack pose = g.pose();
        // Pushed and popped around the panel, so its transform doesn't leak into later drawing
        // this frame.
        pose.pushMatrix();
        transform(g);
        Ui.panel(g, 0, 0, w, h, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
        g.fill(6, 7, 9, 21, accent);
        Ui.rule(g, 10, 28, w - 20, Ui.alpha(accent, 0.55f));
        // Cleared before body so a tooltip from the previous frame can't linger once the cursor
        // leaves its target.
        tipLines = null;
        // Floor rather than a cast, so negative design coordinates round down consistently.
        body(g, (int) Math.floor(dx(mx)), (int) Math.floor(dy(my)));
        pose.popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        Matrix3x2fStack pose = g.pose();
        // The background pass popped its matrix, so the same transform is applied again. Body and
        // widgets must share it to line up.
        pose.pushMatrix();
        transform(g);
        int smx = (int) Math.floor(dx(mx)), smy = (int) Math.floor(dy(my));
        // Widgets get design coordinates, so their hover matches where they are drawn.
        super.extractRenderState(g, smx, smy, pt);
        if (tipLines != null) {
            // The tooltip is drawn in its own stratum after the widgets, so nothing covers it; it
            // uses tipLines set in the background pass of the same frame.
            g.nextStratum();
            UiTooltip.draw(g, font, tipLines, smx, smy, tipAccent, w, h);
        }
        pose.popMatrix();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
