package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * The window desktop: pure state and geometry, no drawing. Front-ends decide
 * how to paint it. Coordinates are logical pixels of a fixed-size canvas of
 * {@value #WIDTH} by {@value #HEIGHT}; the bottom {@value #TASKBAR}px are
 * reserved for the taskbar and windows are never sized into it.
 */
public final class Display {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;
    public static final int TASKBAR = 16;
    public static final int TITLE = 14;
    public static final int BORDER = 1;
    public static final int CHAR_W = 6;
    public static final int CHAR_H = 10;
    public static final int MAX_WINDOWS = 24;

    /** The window list, bottom to top. */
    private final List<Window> windows = new ArrayList<>();
    private int nextId = 1;
    private long revision = 1;
    private int cascade;

    /** The open windows, bottom to top. */
    public List<Window> windows() { return windows; }

    /** Advances whenever the desktop layout changes; drives network sync. */
    public long revision() { return revision; }

    void touch() {
        revision++;
    }

    public Window byId(int id) {
        for (Window win : windows) {
            if (win.id == id) return win;
        }
        return null;
    }

    /** The focused window — topmost and not minimized. */
    public Window focused() {
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).state != Window.State.MINIMIZED) return windows.get(i);
        }
        return null;
    }

    Window open(Process owner, String title, int contentW, int contentH) {
        if (windows.size() >= MAX_WINDOWS) {
            throw new FsException("too many windows are open (limit " + MAX_WINDOWS + ")");
        }
        Window win = new Window(nextId++, owner);
        win.title = title;
        // Content size is padded by the border on both sides, then kept between 40 and the canvas
        // width.
        win.w = clamp(contentW + BORDER * 2, 40, WIDTH);
        // Height adds the title bar and one bottom border and never reaches into the taskbar.
        win.h = clamp(contentH + TITLE + BORDER, 24, HEIGHT - TASKBAR);
        // Cascade fresh windows so they do not stack exactly on top of each other.
        win.x = 16 + (cascade % 8) * 14;
        win.y = 10 + (cascade % 8) * 12;
        cascade++;
        keepOnScreen(win);
        windows.add(win);
        touch();
        return win;
    }

    void close(Window win) {
        if (windows.remove(win)) touch();
    }

    void raise(Window win) {
        // Raising a minimized window brings back the state it had before minimizing.
        if (win.state == Window.State.MINIMIZED) win.state = win.beforeMinimize;
        windows.remove(win);
        windows.add(win);
        touch();
    }

    void minimize(Window win) {
        if (win.state == Window.State.MINIMIZED) return;
        win.beforeMinimize = win.state;
        win.state = Window.State.MINIMIZED;
        windows.remove(win);
        // Minimized windows move to the bottom so focused() finds a visible window above them.
        windows.addFirst(win);
        touch();
    }

    void maximize(Window win) {
        if (!win.resizable) return;
        // Only the first maximize saves geometry; maximizing again keeps the original restore
        // frame.
        if (win.state != Window.State.MAXIMIZED) {
            win.restoreX = win.x;
            win.restoreY = win.y;
            win.restoreW = win.w;
            win.restoreH = win.h;
        }
        win.state = Window.State.MAXIMIZED;
        win.x = 0;
        win.y = 0;
        win.w = WIDTH;
        win.h = HEIGHT - TASKBAR;
        raise(win);
    }

    void restore(Window win) {
        if (win.state == Window.State.MAXIMIZED) restoreGeometry(win);
        win.state = Window.State.NORMAL;
        raise(win);
    }

    private void restoreGeometry(Window win) {
        // A zero restore width means geometry was never saved, so the frame is left as it is.
        if (win.restoreW > 0) {
            win.x = win.restoreX;
            win.y = win.restoreY;
            win.w = win.restoreW;
            win.h = win.restoreH;
        }
    }

    void move(Window win, int x, int y) {
        if (win.state == Window.State.MAXIMIZED) {
            restoreGeometry(win);
            win.state = Window.State.NORMAL;
        }
        win.x = x;
        win.y = y;
        keepOnScreen(win);
        touch();
    }

    /** @return whether the content area changed size (so the app should re-draw). */
    boolean resize(Window win, int x, int y, int w, int h) {
        int oldW = win.contentW(), oldH = win.contentH();
        // Resizing always leaves the maximized state; the requested frame is used as given.
        if (win.state == Window.State.MAXIMIZED) {
            win.state = Window.State.NORMAL;
        }
        // Minimum content size is turned into an outer frame size the same way open() pads.
        int minOuterW = win.minW + BORDER * 2, minOuterH = win.minH + TITLE + BORDER;
        win.w = clamp(w, minOuterW, WIDTH);
        win.h = clamp(h, minOuterH, HEIGHT - TASKBAR);
        win.x = x;
        win.y = y;
        keepOnScreen(win);
        touch();
        return oldW != win.contentW() || oldH != win.contentH();
    }

    /** Keep a slice of the frame on the canvas so windows cannot be lost. */
    private static void keepOnScreen(Window win) {
        // At least 24 pixels stay on canvas horizontally, and the title bar never leaves the top
        // or sinks past the last 30 pixels.
        win.x = clamp(win.x, 24 - win.w, WIDTH - 24);
        win.y = clamp(win.y, 0, HEIGHT - 30);
    }

    static int clamp(int value, int lo, int hi) {
        return Math.max(lo, Math.min(hi, value));
    }
}
