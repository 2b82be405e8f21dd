package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;

/** One window: its geometry, state and the draw ops its owner has published. */
public final class Window {
    public enum State { NORMAL, MINIMIZED, MAXIMIZED }

    /**
     * A single draw primitive, ready for the client to paint. Ops collect on a back canvas of up
     * to {@link #MAX_OPS} and are {@link #present()}ed at once.
     */
    public record DrawOp(int kind, int x, int y, int w, int h, int color, String text) {
        public static final int RECT = 0, BOX = 1, TEXT = 2, ICON = 3, LINE = 4, ITEM = 5;
        /** Pixel plane. */
        public static final int PIXELS = 6;
        public boolean hasText() { return hasText(kind); }
        public static boolean hasText(int kind) {
            return kind == TEXT || kind == ICON || kind == ITEM || kind == PIXELS;
        }
    }

    /** Cap on the ops a window's back canvas can hold; ops past it are dropped. */
    public static final int MAX_OPS = 4096;

    final int id;
    final Process owner;

    String title;
    String icon;
    int x, y, w, h;

    State state = State.NORMAL;
    State beforeMinimize = State.NORMAL;
    int restoreX, restoreY, restoreW, restoreH;
    boolean resizable = true;
    boolean confirmClose;
    /** Drag-resize floor. */
    int minW = 60, minH = 30;

    Tty tty;
    final List<DrawOp> back = new ArrayList<>();
    List<DrawOp> front = List.of();
    boolean backDirty;
    long contentRevision = 1L;
    int background = -1;

    /** Flags for background: follow the theme / the terminal colours. */
    public static final int THEME_WINDOW = -1, THEME_TTY = -2;

    Window(int id, Process owner) {
        this.id = id;
        this.owner = owner;
    }

    public int id() { return id; }
    public int pid() { return owner == null ? 0 : owner.pid(); }
    public String title() { return title; }
    public String icon() { return icon; }
    public int x() { return x; }
    public int y() { return y; }
    public int w() { return w; }
    public int h() { return h; }
    public State state() { return state; }
    public boolean resizable() { return resizable; }
    public Tty tty() { return tty; }
    public List<DrawOp> front() { return front; }
    public long contentRevision() { return contentRevision; }

    /** Background colour, or a {@code THEME_*} flag. */
    public int background() { return background; }

    /** Inner body area in pixels, for laying out paint ops against the visible surface. */
    public int contentW() { return Math.max(1, w - 2); }

    /** Body height below the title bar and bottom border. */
    public int contentH() {
        // The 14 is the title bar and the 1 the bottom border; a 10-pixel window still reports a
        // height of 1, never zero or negative.
        return Math.max(1, h - 14 - 1);
    }

    /** Add to the back canvas; no-op (no error) once {@link #MAX_OPS} are queued. */
    void add(DrawOp op) {
        // Dropping rather than throwing lets a runaway painter fill the canvas without killing its
        // process; the op is lost and backDirty is left as it was.
        if (back.size() >= MAX_OPS) return;
        back.add(op);
        backDirty = true;
    }

    /** Publish the back canvas as the new front; returns true if it changed. */
    boolean present() {
        // Presenting twice with no adds in between keeps the old front; an empty back canvas only
        // clears the front if something was added since the last present.
        if (!backDirty) return false;
        // The front is an immutable copy, so readers holding the old list never see it change
        // while the back canvas is refilled.
        front = List.copyOf(back);
        back.clear();
        backDirty = false;
        // Bumped only when something was presented, so clients can skip repaints while the
        // revision is unchanged.
        contentRevision++;
        return true;
    }
}
