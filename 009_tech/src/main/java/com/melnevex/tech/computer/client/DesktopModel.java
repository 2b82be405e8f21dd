/*
 * Keeps a client mirror of a computer desktop, updated from server byte packets. `apply` reads a
 * fixed header (power state, energy figures, load, time) and then tagged sections until tag 0;
 * each section replaces one part: POST lines, apps, windows, a window's canvas ops, terminal text,
 * toasts, theme, commands or eye values. Canvas, terminal and eye sections find their window by id
 * through `byId`, so they take effect only on windows already listed. `readWindows` reuses
 * existing `Win` objects by id, so ops, eye and terminal mirrors persist across updates. A read
 * error ends the update quietly and keeps whatever was applied before it.
 */
package com.melnevex.tech.computer.client;

import com.melnevex.tech.computer.kernel.Theme;
import com.melnevex.tech.computer.kernel.Window;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the desktop shows, decoded from one update and held until the next.
 * Windows and terminals are the same {@link Win}; only what their body draws differs.
 */
public final class DesktopModel {
    /**
     * Values of the state byte at the head of every update; only `RUNNING` keeps windows.
     */
    public static final int OFF = 0, POST = 1, RUNNING = 2;

    public record App(String name, String path, String icon, int x, int y) {
    }

    /**
     * One draw op for a window body; `text` is null unless `Window.DrawOp.hasText` holds for
     * `kind`.
     */
    public record Op(int kind, int x, int y, int w, int h, int color, String text) {
    }

    /** One command in the catalog: its name and a short summary. */
    public record Command(String name, String summary) {
    }

    public record ThemeChoice(String id, String name, int wall, int window, int accent, int text) {
    }

    /**
     * The current look: a color for every token plus the 16-color terminal palette.
     */
    public static final class Look {
        /**
         * Defaults used until a theme section arrives; `readTheme` overwrites all of them.
         */
        public String id = "horn";
        public String name = "Horn";
        public String wallpaper = "crag";
        public String flags = "";
        private final Map<String, Integer> colors = new HashMap<>();
        public int[] tty;

        /**
         * Seeds a color for each name in `Theme.TOKENS` with the default value at the same index;
         * a later theme can then replace any subset.
         */
        Look() {
            int[] tokens = Theme.DEFAULT.tokens();
            for (int i = 0; i < tokens.length; i++) {
                colors.put(Theme.TOKENS.get(i), tokens[i]);
            }
            tty = Theme.DEFAULT.tty();
        }

        /**
         * An unknown token yields 0xFF00FF instead of failing.
         */
        public int c(String token) {
            return colors.getOrDefault(token, 0xFF00FF);
        }

        /**
         * Flags is a free string tested by substring; with empty flags there are no scanlines and
         * shadows are on.
         */
        public boolean scanlines() {
            return flags.contains("scanlines");
        }

        public boolean shadows() {
            return !flags.contains("noshadow");
        }
    }

    public static final class Term {
        /**
         * Starts at -1, so the first terminal section carrying any other generation resets this
         * mirror.
         */
        public int generation = -1;
        /**
         * Absolute line number of `text.get(0)`; `readTty` compares it with the incoming one to
         * know how many old lines scrolled off.
         */
        public long firstLine;
        public final List<String> text = new ArrayList<>();
        /**
         * Kept the same length as `text`; every add, remove and set in `readTty` touches both
         * lists together.
         */
        public final List<String> colors = new ArrayList<>();
        public boolean reading;
        public String input = "";
        public int cursor;
        public List<String> suggestions = List.of();
        public int selected;
        public int suggestAt;
        public String ghost = "";
        public String paint = "";
        // How far above the live bottom the view sits; 0 is live. Client state only.
        public int scrollBack;
    }

    public static final class Win {
        public int id;
        public String title = "";
        public String icon = "app";
        public int x, y;
        public int w, h;
        public int state; // 0 normal, 1 minimised, 2 maximised
        public boolean resizable;
        public boolean tty;
        /**
         * -1 and -2 are markers resolved by `background(Win)`; any other value is the color
         * itself.
         */
        public int background;
        public int minW, minH;
        /**
         * Set only by section 9; it survives window updates because the `Win` is reused.
         */
        public int eye;
        public List<Op> ops = List.of();
        public Term term;

        public boolean minimized() {
            return state == 1;
        }

        public boolean maximized() {
            return state == 2;
        }
    }

    public int state = OFF;
    public float watts;
    public float stored, capacity;
    public float load;
    public boolean supplied;
    public long dayTime;
    public boolean received;
    public final List<String> post = new ArrayList<>();
    public List<App> apps = List.of();
    public List<Win> windows = List.of();
    public List<String> toasts = List.of();
    public List<Command> commands = List.of();
    public List<ThemeChoice> themes = List.of();
    public final Look look = new Look();

    /**
     * Linear scan by id; returns null for an unknown id, and every caller here skips the data in
     * that case.
     */
    public Win byId(int id) {
        for (Win w : windows) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    /** The topmost window that is not minimised. */
    public Win focused() {
        // Scans from the end of the list; returns null when there are no windows or all are
        // minimised.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (!windows.get(i).minimized()) {
                return windows.get(i);
            }
        }
        return null;
    }

    /**
     * -1 becomes the theme's "window" color, -2 the "tty_bg" color, and any other value is
     * returned unchanged.
     */
    public int background(Win w) {
        if (w.background == -1) {
            return look.c("window");
        }
        if (w.background == -2) {
            return look.c("tty_bg");
        }
        return w.background;
    }

    public void apply(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // A state change drops the POST lines, and leaving `RUNNING` also drops the windows.
            // For example, `RUNNING` to `OFF` empties both; `POST` to `RUNNING` clears only the
            // POST lines until new ones arrive.
            int newState = in.readByte();
            if (newState != state) {
                post.clear();
                // Windows only exist while the desktop is running.
                if (newState != RUNNING) {
                    windows = List.of();
                }
            }
            state = newState;
            watts = in.readFloat();
            stored = in.readFloat();
            capacity = in.readFloat();
            supplied = in.readBoolean();
            load = in.readFloat();
            dayTime = in.readLong();
            // The int must still be read to stay aligned with the fields that follow.
            in.readInt(); // the server's echo of the last sequence this viewer acknowledged
            // Set only after the whole header was read, so a truncated header does not mark the
            // model as received.
            received = true;
            // Sections repeat until tag 0; an unknown tag ends the update there, because its
            // length cannot be known.
            while (true) {
                byte tag = in.readByte();
                if (tag == 0) {
                    break;
                }
                switch (tag) {
                    case 1 -> {
                        post.clear();
                        // Counts in these sections are signed shorts; the toast count below is a
                        // signed byte.
                        int n = in.readShort();
                        for (int i = 0; i < n; i++) {
                            post.add(in.readUTF());
                        }
                    }
                    case 2 -> {
                        int n = in.readShort();
                        List<App> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            next.add(new App(in.readUTF(), in.readUTF(), in.readUTF(),
                                    in.readShort(), in.readShort()));
                        }
                        apps = next;
                    }
                    case 3 -> readWindows(in);
                    case 4 -> readCanvas(in);
                    case 5 -> readTty(in);
                    case 6 -> {
                        int n = in.readByte();
                        List<String> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            next.add(in.readUTF());
                        }
                        toasts = next;
                    }
                    case 7 -> readTheme(in);
                    case 8 -> {
                        int n = in.readShort();
                        List<Command> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            next.add(new Command(in.readUTF(), in.readUTF()));
                        }
                        commands = next;
                    }
                    case 9 -> { // per-window eye values
                        int n = in.readShort();
                        for (int i = 0; i < n; i++) {
                            int id = in.readInt();
                            int eye = in.readByte();
                            // Eye values for ids not in the window list are read and dropped.
                            Win w = byId(id);
                            if (w != null) {
                                w.eye = eye;
                            }
                        }
                    }
                    default -> {
                        return;
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Surplus token colors are read and dropped, and tokens missing from the packet keep their
     * previous values. Exactly 16 terminal colors always follow, then an unsigned-byte count (0 to
     * 255) of theme choices.
     */
    private void readTheme(DataInputStream in) throws IOException {
        look.id = in.readUTF();
        look.name = in.readUTF();
        look.wallpaper = in.readUTF();
        look.flags = in.readUTF();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int c = in.readInt();
            if (i < Theme.TOKENS.size()) {
                look.colors.put(Theme.TOKENS.get(i), c);
            }
        }
        // Writes in place into look.tty, which starts as a copy of the Theme.DEFAULT palette.
        for (int i = 0; i < 16; i++) {
            look.tty[i] = in.readInt();
        }
        int count = in.readUnsignedByte();
        List<ThemeChoice> next = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            next.add(new ThemeChoice(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt()));
        }
        themes = next;
    }

    private void readWindows(DataInputStream in) throws IOException {
        // Windows absent from the new list are discarded together with their terminal mirrors.
        Map<Integer, Win> old = new HashMap<>();
        for (Win w : windows) {
            old.put(w.id, w);
        }
        int n = in.readShort();
        List<Win> next = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = in.readInt();
            // Reuse the Win (and its Term with scrolled text) by id so a terminal's history
            // survives each update.
            Win w = old.getOrDefault(id, new Win());
            w.id = id;
            w.title = in.readUTF();
            w.icon = in.readUTF();
            w.x = in.readShort();
            w.y = in.readShort();
            w.w = in.readShort();
            w.h = in.readShort();
            w.state = in.readByte();
            w.resizable = in.readBoolean();
            w.tty = in.readBoolean();
            w.background = in.readInt();
            w.minW = in.readShort();
            w.minH = in.readShort();
            // A terminal window gets a `Term` only if it has none; a window that turns
            // non-terminal keeps its old one.
            if (w.tty && w.term == null) {
                w.term = new Term();
            }
            next.add(w);
        }
        windows = next;
    }

    private void readCanvas(DataInputStream in) throws IOException {
        // The ops are read in full even for an unknown id, so the stream stays aligned for the
        // next section.
        Win w = byId(in.readInt());
        int n = in.readShort();
        List<Op> ops = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int kind = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int ww = in.readShort();
            int hh = in.readShort();
            int color = in.readInt();
            String text = Window.DrawOp.hasText(kind) ? in.readUTF() : null;
            ops.add(new Op(kind, x, y, ww, hh, color, text));
        }
        if (w != null) {
            w.ops = ops;
        }
    }

    private void readTty(DataInputStream in) throws IOException {
        Win w = byId(in.readInt());
        // An unknown window reads into a throwaway `Term` to keep the stream aligned; a known
        // window without one gets a new one attached.
        Term t = w == null ? new Term() : (w.term == null ? (w.term = new Term()) : w.term);
        int generation = in.readInt();
        long firstLine = in.readLong();
        int count = in.readShort();
        // A new generation means a different history: the mirror is emptied and the view returns
        // to live.
        if (generation != t.generation) {
            t.text.clear();
            t.colors.clear();
            t.generation = generation;
            t.firstLine = firstLine;
            t.scrollBack = 0;
        }
        int dropped = (int) Math.max(0, Math.min(t.text.size(), firstLine - t.firstLine));
        for (int i = 0; i < dropped; i++) {
            t.text.removeFirst();
            t.colors.removeFirst();
        }
        t.firstLine = firstLine;
        // Padding lines stay blank until a change entry fills them; trimming removes from the
        // bottom.
        while (t.text.size() < count) {
            t.text.add("");
            t.colors.add("");
        }
        while (t.text.size() > count) {
            t.text.removeLast();
            t.colors.removeLast();
        }
        t.reading = in.readBoolean();
        t.input = in.readUTF();
        t.cursor = in.readShort();
        int options = in.readUnsignedByte();
        List<String> suggestions = new ArrayList<>(options);
        for (int i = 0; i < options; i++) {
            suggestions.add(in.readUTF());
        }
        t.suggestions = suggestions;
        // Unsigned byte, 0 to 255; it is not checked against the number of suggestions.
        t.selected = in.readUnsignedByte();
        t.suggestAt = in.readShort();
        t.ghost = in.readUTF();
        t.paint = in.readUTF();
        // Only changed lines follow; apply them to the mirror.
        int changed = in.readShort();
        for (int i = 0; i < changed; i++) {
            int index = in.readShort();
            String text = in.readUTF();
            String colors = in.readUTF();
            // Entries outside the current line count are ignored.
            if (index >= 0 && index < t.text.size()) {
                t.text.set(index, text);
                t.colors.set(index, colors);
            }
        }
    }
}
