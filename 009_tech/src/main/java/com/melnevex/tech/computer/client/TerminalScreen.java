/*
 * Draws a computer's desktop on the client from the menu's synced DesktopModel, and turns keys,
 * typed text, clicks and the wheel over the desktop into ComputerInput events sent to the server
 * under the menu's container id. Drawing picks one of three views by desktop state: a dark screen
 * with a power message, the POST log, or the full desktop with icons, windows, taskbar and toasts.
 * Click hit-testing repeats the drawing geometry (window order, title height, taskbar button
 * widths), so the two must change together. Coordinates sent are relative to the desktop's
 * top-left corner, four pixels inside the frame.
 */
package com.melnevex.tech.computer.client;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.ComputerInputPayload;
import com.melnevex.tech.computer.TerminalMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * A computer's screen: the desktop as the server last synced it ({@link TerminalMenu#desktop}),
 * drawn in the computer's own 6x10 font, with the drive bays and the player's inventory below.
 * Keys, typed text, clicks and the wheel go back to the computer as {@link ComputerInput} events.
 */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {
    /** The desktop's size in pixels, as the kernel lays it out. */
    public static final int DESK_W = 480, DESK_H = 270;
    /**
     * TASKBAR is the strip's height at the desktop's bottom and TITLE a window's title bar height;
     * drawing and hit-testing both use them.
     */
    private static final int TASKBAR = 16, TITLE = 14;

    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        // The image is the desktop with a 4-pixel border on each side, plus 84 pixels below for
        // the bays and inventory; the width comes to 480 + 8 = 488.
        super(menu, inventory, title, DESK_W + 8, DESK_H + 8 + 84);
    }

    private int deskX() {
        return leftPos + 4;
    }

    private int deskY() {
        return topPos + 4;
    }

    /**
     * The container id lets the server hand the event to this screen's menu.
     */
    private void send(byte[] event) {
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(menu.containerId, event));
    }

    // ---- drawing --------------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        DesktopModel d = menu.desktop;
        int x0 = deskX(), y0 = deskY();
        // Only the desktop area and its border get this backdrop, not the inventory strip below
        // it.
        VoltPixels.fill(g, leftPos, topPos, imageWidth, DESK_H + 8, 0x1A1714);
        if (d.state == DesktopModel.OFF) {
            VoltPixels.fill(g, x0, y0, DESK_W, DESK_H, 0x000000);
            // The message reads the menu's synced data slot rather than the desktop model, so
            // power that is on while the state still reads OFF shows as starting.
            VoltPixels.text(g, x0 + 8, y0 + 8, menu.online() ? "Starting..." : "Off - press the power button", 0x6F665A);
            return;
        }
        if (d.state == DesktopModel.POST) {
            VoltPixels.fill(g, x0, y0, DESK_W, DESK_H, 0x000000);
            List<String> post = d.post;
            // At most 25 lines at 10 pixels each are drawn: the last starts at 6 + 24 * 10 = 246,
            // inside the 270-pixel height.
            for (int i = 0; i < post.size() && i < 25; i++) VoltPixels.text(g, x0 + 6, y0 + 6 + i * 10, post.get(i), 0xC9BCA3);
            return;
        }
        VoltPixels.fill(g, x0, y0, DESK_W, DESK_H, d.look.c("desktop"));
        for (int i = 0; i < d.apps.size(); i++) {
            DesktopModel.App app = d.apps.get(i);
            // The name sits 20 pixels below the icon's origin; mouseClicked accepts a 48x32 box
            // from that origin.
            VoltPixels.text(g, x0 + app.x(), y0 + app.y() + 20, app.name(), d.look.c("text"));
        }
        // Windows draw in list order, so later ones paint over earlier ones; mouseClicked walks
        // the list backwards to hit the topmost first.
        for (DesktopModel.Win w : d.windows) {
            if (w.minimized()) continue;
            drawWindow(g, d, w, x0 + w.x, y0 + w.y);
        }
        // The taskbar: one button per window, the focused one raised, then the toasts.
        VoltPixels.fill(g, x0, y0 + DESK_H - TASKBAR, DESK_W, TASKBAR, d.look.c("panel"));
        int bx = x0 + 2;
        DesktopModel.Win focused = d.focused();
        for (DesktopModel.Win w : d.windows) {
            // Labels are cut to 12 characters and each button is 6 pixels per character plus 8,
            // with 2 pixels between; "Files" gives 5 * 6 + 8 = 38. mouseClicked repeats this
            // arithmetic.
            String label = w.title.length() > 12 ? w.title.substring(0, 12) : w.title;
            int bw = label.length() * 6 + 8;
            VoltPixels.fill(g, bx, y0 + DESK_H - TASKBAR + 2, bw, TASKBAR - 4, w == focused ? d.look.c("raised") : d.look.c("panel"));
            VoltPixels.text(g, bx + 4, y0 + DESK_H - TASKBAR + 3, label, d.look.c("text"));
            bx += bw + 2;
        }
        for (int i = 0; i < d.toasts.size(); i++) {
            String t = d.toasts.get(i);
            int tw = t.length() * 6 + 8;
            // Toasts stack down the right edge 14 pixels apart, the box 4 pixels in from the edge
            // and the text 4 pixels inside the box.
            VoltPixels.fill(g, x0 + DESK_W - tw - 4, y0 + 4 + i * 14, tw, 12, d.look.c("raised"));
            VoltPixels.text(g, x0 + DESK_W - tw, y0 + 5 + i * 14, t, d.look.c("text"));
        }
    }

    private void drawWindow(GuiGraphicsExtractor g, DesktopModel d, DesktopModel.Win w, int x, int y) {
        VoltPixels.fill(g, x, y, w.w, w.h, d.look.c("window"));
        VoltPixels.box(g, x, y, w.w, w.h, d.look.c("dim"));
        VoltPixels.fill(g, x + 1, y + 1, w.w - 2, TITLE - 1, d.look.c("panel"));
        VoltPixels.text(g, x + 4, y + 2, w.title, d.look.c("text"));
        VoltPixels.text(g, x + w.w - 10, y + 2, "x", d.look.c("text"));
        int cx = x + 1, cy = y + TITLE;
        VoltPixels.fill(g, cx, cy, w.w - 2, w.h - TITLE - 1, d.background(w));
        if (w.tty && w.term != null) {
            DesktopModel.Term t = w.term;
            int rows = Math.max(1, (w.h - TITLE - 5) / 10);
            int first = Math.max(0, t.text.size() - rows);
            for (int i = first; i < t.text.size(); i++) {
                VoltPixels.text(g, cx + 3, cy + 2 + (i - first) * 10, t.text.get(i), d.look.c("text"));
            }
            return;
        }
        for (DesktopModel.Op op : w.ops) {
            // Ops are placed relative to the content origin: kind 0 fills, 1 outlines, 2 writes
            // text, and any other kind draws nothing.
            switch (op.kind()) {
                case 0 -> VoltPixels.fill(g, cx + op.x(), cy + op.y(), op.w(), op.h(), op.color());
                case 1 -> VoltPixels.box(g, cx + op.x(), cy + op.y(), op.w(), op.h(), op.color());
                case 2 -> VoltPixels.text(g, cx + op.x(), cy + op.y(), op.text(), op.color());
                default -> { }
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The desktop is the whole screen; no title or inventory label.
    }

    // ---- input ----------------------------------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Bit 2 of the modifiers is taken as ctrl.
        boolean ctrl = (event.modifiers() & 2) != 0;
        String name = switch (event.key()) {
            case 257, 335 -> "enter";
            case 258 -> "tab";
            case 259 -> "backspace";
            case 261 -> "delete";
            case 262 -> "right";
            case 263 -> "left";
            case 264 -> "down";
            case 265 -> "up";
            case 268 -> "home";
            case 269 -> "end";
            // Without ctrl this key gives no name, so it is swallowed below and its letter reaches
            // the computer only through charTyped.
            case 67 -> ctrl ? "c" : null;
            default -> null;
        };
        if (name != null) {
            send(ComputerInput.key(name, ctrl));
            return true;
        }
        // Escape closes the screen as usual; every other key is held back from the game.
        return event.key() == 256 ? super.keyPressed(event) : true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Codepoints below space are control characters; they are not sent as typed text.
        if (event.codepoint() < 0x20) return false;
        // Character.toChars gives a surrogate pair above the basic plane, so the string may hold
        // two chars.
        send(ComputerInput.type(new String(Character.toChars(event.codepoint()))));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = (int) event.x() - deskX(), y = (int) event.y() - deskY();
        // Clicks outside the desktop go to the normal slot handling for the bays and inventory.
        if (x < 0 || y < 0 || x >= DESK_W || y >= DESK_H) return super.mouseClicked(event, doubleClick);
        DesktopModel d = menu.desktop;
        for (int i = d.windows.size() - 1; i >= 0; i--) {
            DesktopModel.Win w = d.windows.get(i);
            if (w.minimized() || x < w.x || y < w.y || x >= w.x + w.w || y >= w.y + w.h) continue;
            // The title bar's last 12 pixels count as the close "x"; anywhere else in the window
            // sends a desktop-relative click.
            if (y < w.y + TITLE && x >= w.x + w.w - 12) send(ComputerInput.close(w.id));
            else send(ComputerInput.click(x, y, event.button()));
            return true;
        }
        if (y >= DESK_H - TASKBAR) {
            int bx = 2;
            for (DesktopModel.Win w : d.windows) {
                String label = w.title.length() > 12 ? w.title.substring(0, 12) : w.title;
                int bw = label.length() * 6 + 8;
                if (x >= bx && x < bx + bw) {
                    send(ComputerInput.focus(w.id));
                    return true;
                }
                bx += bw + 2;
            }
            // A click on an empty part of the taskbar is still consumed.
            return true;
        }
        for (DesktopModel.App app : d.apps) {
            if (x >= app.x() && x < app.x() + 48 && y >= app.y() && y < app.y() + 32) {
                // Icons open only on a double click; a single click is consumed with nothing sent.
                if (doubleClick) send(ComputerInput.open(app.path()));
                return true;
            }
        }
        // Clicks on the bare desktop are consumed so they never reach the container's slots.
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        int dx = (int) x - deskX(), dy = (int) y - deskY();
        if (dx < 0 || dy < 0 || dx >= DESK_W || dy >= DESK_H) return super.mouseScrolled(x, y, scrollX, scrollY);
        // Only the wheel's direction is sent: signum turns any vertical amount into -1, 0 or 1.
        send(ComputerInput.scroll(dx, dy, (int) Math.signum(scrollY)));
        return true;
    }
}
