// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: only what this project calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A screen: its title, size and widgets; input goes to the widgets, drawing to a {@link GuiGraphicsExtractor}. */
public abstract class Screen implements GuiEventListener, Renderable {
    private net.minecraft.client.gui.components.events.GuiEventListener focusedChild;
    /** Gives keyboard focus to {@code listener}, taking it from the child that had it. */
    public void setFocused(net.minecraft.client.gui.components.events.GuiEventListener listener) {
        if (focusedChild != null) focusedChild.setFocused(false);
        focusedChild = listener;
        if (listener != null) listener.setFocused(true);
    }
    /**
     * Only the listener's own flag is set, and it is not recorded as the focused child;
     * Minecraft's Screen passes it to setFocused instead.
     */
    protected void setInitialFocus(net.minecraft.client.gui.components.events.GuiEventListener listener) { if (listener != null) listener.setFocused(true); }
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private boolean focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and (re)builds its widgets. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        init(width, height);
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** The backdrop, then every renderable widget. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Every child gets the click in list order until one takes it, wherever the mouse is;
        // Minecraft gives it only to the child under the mouse.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseReleased(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseMoved(double x, double y) {
        for (GuiEventListener child : List.copyOf(children)) {
            child.mouseMoved(x, y);
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseScrolled(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the widgets. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here, and other keys go to every child in turn; Minecraft first
        // asks shouldCloseOnEsc and sends keys only to the focused child.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.keyPressed(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
