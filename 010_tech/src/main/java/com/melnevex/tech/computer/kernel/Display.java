package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * Window layer: the window list and all of its state transitions. No rendering happens here.
 */
public final class Display {

    public static final int WIDTH = 480, HEIGHT = 270;
    public static final int TASKBAR = 16, TITLE = 14, BORDER = 1;
    public static final int CHAR_W = 6, CHAR_H = 10;

    public static final int MAX_WINDOWS = 24;

    private final List<Window> windows = new ArrayList<>();
    private int nextId = 1;
    private long revision = 1; // bumped by touch() on every change
    /**
     * Using a counter that only grows, not the window count, keeps a window opened after a close
     * from landing exactly on an existing one.
     */
    private int cascade; // step of the next open() position — only ever grows, not windows.size()

    /** Back-to-front: the last element is on top. */
    public List<Window> windows() {
        return windows;
    }

    public long revision() {
        return revision;
    }

    void touch() {
        revision++;
    }

    /** Exposed so the desktop can be persisted and restored exactly (see {@link #restore}). */
    int nextId() {
        return nextId;
    }

    int cascade() {
        return cascade;
    }

    /** Reinstate a persisted desktop. */
    void restore(java.util.List<Window> saved, int nextId, long revision, int cascade) {
        windows.clear();
        windows.addAll(saved);
        this.nextId = nextId;
        this.revision = revision;
        this.cascade = cascade;
    }

    /** A window by id, or null if it has closed. */
    public Window byId(int id) {
        for (Window w : windows) if (w.id == id) return w;
        return null;
    }

    public Window focused() {
        for (int i = windows.size() - 1; i >= 0; i--) {
            // Minimized windows sit at the front, so the topmost non-minimized one is the focus.
            if (windows.get(i).state != Window.State.MINIMIZED) return windows.get(i);
        }
        return null;
    }

    /** New window on top, cascaded from the top-left, sized to its content within the screen. */
    Window open(Process owner, String title, int contentW, int contentH) {
        if (windows.size() >= MAX_WINDOWS) {
            // The limit is checked before an id is consumed, so a refusal leaves nextId unchanged.
            throw new FsException("too many windows are open (limit " + MAX_WINDOWS + ")");
        }
        Window win = new Window(nextId++, owner);
        win.title = title;
        // Outer width adds one border on each side; height adds title bar and bottom border,
        // capped above the taskbar.
        win.w = clamp(contentW + 2 * BORDER, 40, WIDTH);
        win.h = clamp(contentH + TITLE + BORDER, 24, HEIGHT - TASKBAR);
        // Positions repeat every 8 opens: step 3 gives x 58, y 46.
        win.x = 16 + cascade % 8 * 14;
        win.y = 10 + cascade % 8 * 12;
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
        // A minimized window comes back in the state it had before minimizing.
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
        // Minimized windows move to the back so they never hide others or take focus.
        windows.addFirst(win);
        touch();
    }

    void maximize(Window win) {
        if (!win.resizable) return;
        if (win.state != Window.State.MAXIMIZED) {
            // The geometry is saved only when not already maximized, so maximizing twice keeps the
            // original size.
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
        // raise also bumps the revision.
        raise(win);
    }

    /** Back to the normal state, restoring the remembered geometry if maximized. */
    void restore(Window win) {
        if (win.state == Window.State.MAXIMIZED) restoreGeometry(win);
        win.state = Window.State.NORMAL;
        raise(win);
    }

    private void restoreGeometry(Window win) {
        // restoreW stays 0 until the window was maximized once, so a never-maximized window keeps
        // its geometry.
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

    /**
     * @return true if the content dimensions changed.
     */
    boolean resize(Window win, int x, int y, int w, int h) {
        int oldW = win.contentW(), oldH = win.contentH();
        // The maximized state is dropped without restoring the saved geometry, since the new
        // bounds are set here.
        if (win.state == Window.State.MAXIMIZED) win.state = Window.State.NORMAL;
        // Minimums are in content size; they are converted to outer size the same way open() does.
        int minOuterW = win.minW + 2 * BORDER, minOuterH = win.minH + TITLE + BORDER;
        win.w = clamp(w, minOuterW, WIDTH);
        win.h = clamp(h, minOuterH, HEIGHT - TASKBAR);
        win.x = x;
        win.y = y;
        keepOnScreen(win);
        touch();
        return oldW != win.contentW() || oldH != win.contentH();
    }

    private static void keepOnScreen(Window win) {
        // keep at least 24px horizontally and the whole title bar vertically on screen
        win.x = clamp(win.x, 24 - win.w, WIDTH - 24);
        win.y = clamp(win.y, 0, HEIGHT - TASKBAR - TITLE);
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
