package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.List;

/** A window owned by a process: its rect and state, an optional tty, and
    double-buffered draw ops (front() is what the last present() promoted). */
public final class Window {

    /** Caps on one staged frame: op count and encoded bytes. */
    public static final int MAX_OPS = 4096;
    public static final int MAX_FRAME_BYTES = 512 * 1024;
    private static final int MAX_UTF_BYTES = 65535;

    /** One draw op; {@code kind} is one of the constants below, and
     *  {@code text} is only used by kinds for which hasText() holds. */
    public record DrawOp(int kind, int x, int y, int w, int h,
                         int color, String text) {
        public static final int RECT = 0;
        public static final int BOX = 1;
        public static final int TEXT = 2;
        public static final int ICON = 3;
        public static final int LINE = 4;
        public static final int ITEM = 5;
        public static final int PIXELS = 6;

        /** Ops that carry a string payload. */
        public boolean hasText() { return hasText(kind); }

        public static boolean hasText(int kind) {
            return kind == TEXT || kind == ICON
                    || kind == ITEM || kind == PIXELS;
        }
    }

    public enum State { NORMAL, MINIMIZED, MAXIMIZED }

    final int id;
    final Process owner; // may be null

    String title;
    String icon;
    int x, y, w, h;
    State state = State.NORMAL;
    /** The state before minimizing, and the rect to restore. */
    State beforeMinimize = State.NORMAL;
    int restoreX, restoreY, restoreW, restoreH;
    /** Whether the window may be resized. */
    boolean resizable = true;
    /** Whether closing asks for confirmation first. */
    boolean confirmClose;
    /** The smallest size the window may be shrunk to. */
    int minW = 60, minH = 30;
    /** Non-null for terminal windows. */
    Tty tty;

    /** Draws staged since the last present. */
    final List<DrawOp> back = new ArrayList<>();
    int backBytes;
    /** What the last present promoted. */
    List<DrawOp> front = List.of();
    boolean backDirty;
    /** Moves when the front buffer's content does, so consumers can
        cache a draw list and repaint exactly when a present lands. */
    long contentRevision = 1;
    /** The window's background fill; -1 = the theme's. */
    int background = -1;
    /** Background sentinels: -1 paints with the theme's window colours,
     *  -2 with its tty colours. */
    public static final int THEME_WINDOW = -1;
    public static final int THEME_TTY = -2;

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
    public int background() { return background; }

    /** The drawable interior: the frame minus borders and the title strip. */
    public int contentW() { return Math.max(1, w - 2); }
    public int contentH() {
        // 14 is the title strip and 1 the bottom border; the result is at least 1.
        return Math.max(1, h - 14 - 1);
    }

    /** Stage one op; false once the op or byte cap is hit. */
    boolean add(DrawOp op) {
        // At the op cap nothing is staged and the back stays unmarked by this op.
        if (back.size() >= MAX_OPS) return false;
        int bytes = bytes(op);
        // Likewise an op that would push the byte count over the cap is not staged.
        if (backBytes + bytes > MAX_FRAME_BYTES) return false;
        back.add(op);
        backDirty = true;
        backBytes += bytes;
        return true;
    }

    void clearBack() {
        back.clear();
        backBytes = 0;
    }

    /** Promote back to front; false when nothing was drawn, in which
        case the front stays as it was. */
    boolean present() {
        if (!backDirty) return false;
        // A copy, so later staging into back does not change what consumers read from front.
        front = List.copyOf(back);
        clearBack();
        backDirty = false;
        // Advanced only when a present lands, so an unchanged frame keeps its revision.
        contentRevision++;
        return true;
    }

    static int bytes(DrawOp op) {
        // A text-less op costs a kind byte plus 12 bytes for its ints.
        if (!op.hasText()) return 1 + 12;
        String text = op.text() == null ? "" : op.text();
        int bytes = 0;
        // Counting stops once past 65535 UTF bytes, and the result is capped there; a 2-byte
        // length prefix is added.
        for (int i = 0; i < text.length() && bytes <= MAX_UTF_BYTES; i++) {
            char c = text.charAt(i);
            // NUL and chars up to 0x7ff count 2 bytes, other non-ASCII chars 3, as in modified
            // UTF-8.
            bytes += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return 1 + 12 + 2 + Math.min(MAX_UTF_BYTES, bytes);
    }
}
