package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VoltImage;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/** A text terminal: a scrolling line buffer with per-line revisions, and
    a line editor for reads with history, suggestions and pending results. */
public final class Tty {
    public static final int MAX_LINES = 400;
    public static final int MAX_LINE = 480;
    /** Matches MAX_LINE. */
    public static final int MAX_INPUT = 480;
    /** Most suggestions kept for a read. */
    public static final int MAX_SUGGESTIONS = 50;
    /** Default foreground palette index. */
    public static final byte DEFAULT_COLOR = 7;
    /** The 16 terminal colours. */
    public static final int[] PALETTE = {
         0x0B0D12, 0x3D6DF2, 0x3FBF6A, 0x36C5D6,
         0xE0525A, 0xC06BE6, 0xE89A3C, 0xC9CED8,
         0x6B7385, 0x7FA7FF, 0x86E29B, 0x8EE8F2,
         0xFF8A8F, 0xE7A4FF, 0xF2D55C, 0xF4F6FA,
    };

    /** One buffer line: text and colours run in parallel, one colour
     *  char per text char. */
    public static final class Line {
        final StringBuilder text = new StringBuilder();
        final StringBuilder colors = new StringBuilder();
        long revision;
        public String text() { return text.toString(); }
        public String colors() { return colors.toString(); }
        public long revision() { return revision; }
    }

    private final int id;
    private final ArrayList<Line> lines = new ArrayList<>();
    private long firstLine; // ordinal of lines.get(0)
    private int generation; // bumped by clear
    private long revision = 1;
    private byte color = DEFAULT_COLOR;

    private Process reader;
    private boolean waiting;
    private boolean completes;
    private boolean live;
    private Result pending;
    private Process pendingFor;
    private List<String> suggestions = List.of();
    private int selected;
    private int suggestAt;
    private final LineEditor line = new LineEditor();
    private final List<String> history = new ArrayList<>();
    private int historyPos;
    private String paint = "";
    /** Every process on the tty, oldest first: the foreground is the
     *  most recent. */
    private final Deque<Process> users = new ArrayDeque<>();

    Tty(int id) {
        this.id = id;
        lines.add(new Line());
    }

    public int id() { return id; }
    public long revision() { return revision; }
    public long firstLine() { return firstLine; }
    public int generation() { return generation; }
    public List<Line> lines() { return lines; }
    public boolean reading() { return reader != null; }
    public String input() { return line.text(); }
    public int cursor() { return line.cursor(); }
    public byte color() { return color; }
    public List<String> suggestions() { return suggestions; }
    public int selected() { return selected; }
    public int suggestAt() { return suggestAt; }
    public String paint() { return paint; }

    void paint(String colors) {
        // Paint colours are cut to the line width.
        paint = colors.length() > MAX_LINE ? colors.substring(0, MAX_LINE) : colors;
    }

    /** Autosuggestion: the tail of a prior entry that starts with the
     *  typed text, most recent first. */
    public String ghost() {
        if (reader == null || line.isEmpty() || !line.atEnd()) return "";
        String typed = line.text();
        for (int i = history.size() - 1; i >= 0; i--) {
            String h = history.get(i);
            if (h.length() > typed.length() && h.startsWith(typed)) {
                return h.substring(typed.length());
            }
        }
        return "";
    }

    void setColor(int palette) {
        // Clamped to the 16-entry palette.
        color = (byte) Math.max(0, Math.min(15, palette));
    }

    /** Most recent last: foreground is the newest attach. */
    void attach(Process p) {
        users.remove(p);
        users.addLast(p);
    }

    void detach(Process p) {
        users.remove(p);
        if (pendingFor == p) {
            pending = null;
            pendingFor = null;
        }
        if (reader == p) {
            // Died mid-read: whatever was typed is discarded.
            reader = null;
            waiting = false;
            suggestions = List.of();
            line.set("", 0);
            touch(lastLine());
        }
    }

    boolean hasUsers() { return !users.isEmpty(); }

    /** The newest process holding the tty, or null when one holds it
     *  alone. */
    Process foreground() {
        // With one user or none there is no separate foreground, only the session.
        if (users.size() <= 1) return null;
        return users.peekLast();
    }

    /** The oldest user, the session. */
    Process session() { return users.peekFirst(); }

    private Line lastLine() { return lines.get(lines.size() - 1); }

    private void touch(Line line) {
        line.revision = ++revision;
    }

    /** Append text; newlines break the line, a tab renders to the next
     *  4-column stop, carriage returns and other control chars are
     *  dropped, and lines wrap at MAX_LINE. */
    public void write(String text) {
        Line line = lastLine();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                touch(line);
                line = newLine();
            } else if (c == '\r') {
                // dropped
            } else if (c == '\t') {
                // Pads to the next multiple of 4, so at column 6 two spaces are added and at
                // column 8 four.
                int spaces = 4 - (line.text.length() % 4);
                for (int s = 0; s < spaces; s++) {
                    append(line, ' ');
                }
            } else if (c >= ' ') {
                // Wrapping happens before appending, so a full line gets no extra char and the
                // overflow starts a new line.
                if (line.text.length() >= MAX_LINE) {
                    touch(line);
                    line = newLine();
                }
                append(line, c);
            }
        }
        touch(line);
    }

    /** One cell: the char and its colour index in lockstep. */
    private void append(Line line, char c) {
        line.text.append(c);
        // Colour is stored as a char offset from '0', so index 12 becomes '<'.
        line.colors.append((char) ('0' + color));
    }

    private Line newLine() {
        Line fresh = new Line();
        lines.add(fresh);
        // Dropping the oldest line advances firstLine so line ordinals stay stable across
        // scrolling.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
            firstLine += 1;
        }
        return fresh;
    }

    public void clear() {
        lines.clear();
        firstLine = 0;
        // Clear resets ordinals to 0; generation lets readers tell a clear apart from scrolling.
        generation++;
        lines.add(new Line());
        touch(lines.get(0));
    }

    /** The process currently reading a line. */
    Process reader() { return reader; }

    /** Start a plain line read after writing the prompt. */
    void beginRead(Process p, String prompt) {
        beginRead(p, prompt, "", -1, false, false);
    }

    /** Start a read with initial text and cursor; {@code completes}
     *  enables tab completion and {@code live} reports every edit. A live
     *  read with non-empty text returns its first edit at once. */
    Result beginRead(Process p, String prompt, String text, int at,
                     boolean completes, boolean live) {
        if (prompt != null && !prompt.isEmpty()) write(prompt);
        reader = p;
        this.completes = completes;
        this.live = live;
        pending = null;
        pendingFor = null;
        suggestions = List.of();
        line.set(text, at);
        historyPos = history.size();
        touch(lastLine());
        // A live read with text reports that text at once and is not marked waiting, so the next
        // edit is held rather than delivered.
        if (live && !line.isEmpty()) return new Edit(line.text(), line.cursor());
        waiting = true;
        return null;
    }

    /** Continue the waiting read. If the reply was made for older
     *  contents, the current line is kept and, for a live read, reported
     *  again. */
    Result continueRead(String forText, String text, int at,
                        List<String> suggest, int suggestFrom) {
        // A null forText skips the staleness check, so the reply always applies.
        boolean stale = forText != null && !forText.equals(line.text());
        if (stale) {
            if (live) hold(new Edit(line.text(), line.cursor()));
        } else {
            if (text != null) {
                line.set(text, at);
                if (live) hold(new Edit(line.text(), line.cursor()));
            }
            if (suggest != null) {
                suggestions = suggest.size() > MAX_SUGGESTIONS
                        ? List.copyOf(suggest.subList(0, MAX_SUGGESTIONS))
                        : List.copyOf(suggest);
                selected = 0;
                suggestAt = Math.max(0, Math.min(suggestFrom, line.length()));
            }
        }
        touch(lastLine());
        // A result held while the reply was pending is handed over now instead of resuming the
        // wait.
        Result now = takePending(reader);
        if (now == null) waiting = true;
        return now;
    }

    /** The undelivered result held for this process, or null. */
    Result takePending(Process p) {
        if (pending != null && pendingFor == p) {
            Result r = pending;
            pending = null;
            pendingFor = null;
            return r;
        }
        return null;
    }

    private Result deliver(Result r) {
        if (waiting) {
            waiting = false;
            return r;
        }
        hold(r);
        return null;
    }

    private void hold(Result r) {
        // A pending enter or cancel is never replaced, and a pending tab
        // is not replaced by an edit; otherwise the latest result wins.
        boolean keep = pending != null && pendingFor == reader
                && (pending instanceof Enter || pending instanceof Cancel
                    || (pending instanceof Tab && r instanceof Edit));
        if (!keep) {
            pending = r;
            pendingFor = reader;
        }
    }

    private Result edited() {
        touch(lastLine());
        return live ? deliver(new Edit(line.text(), line.cursor())) : null;
    }

    /** Literal text into the input line at the cursor. */
    Result type(String text) {
        if (reader == null) return null;
        line.type(text);
        return edited();
    }

    Result key(String name, boolean ctrl) {
        if (reader == null) return null;
        switch (name) {
            case "enter" -> {
                String entered = line.text();
                write(entered + "\n");
                // Blank lines and a repeat of the previous entry are not added; history keeps at
                // most 50 entries.
                if (!entered.isBlank()
                        && (history.isEmpty() || !history.getLast().equals(entered))) {
                    history.add(entered);
                    if (history.size() > 50) history.removeFirst();
                }
                line.set("", 0);
                suggestions = List.of();
                paint = "";
                // Delivered now if waited on, otherwise held for the next read.
                Result r = deliver(new Enter(entered));
                // The reader is cleared after delivery, so hold() inside deliver() still tags the
                // enter for this process.
                reader = null;
                return r;
            }
            case "tab" -> {
                if (!completes) return null;
                String choice = suggestions.isEmpty()
                        ? null : suggestions.get(selected);
                suggestions = List.of();
                touch(lastLine());
                return deliver(new Tab(line.text(), line.cursor(), choice));
            }
            case "up", "down" -> {
                if (!suggestions.isEmpty()) {
                    int n = suggestions.size();
                    // Up adds n-1, which steps back one modulo n; with 3 suggestions, selection 0
                    // goes to 2.
                    selected = (selected + (name.equals("up") ? n - 1 : 1)) % n;
                    touch(lastLine());
                    return null;
                }
                if (name.equals("up")) {
                    // historyPos equals history.size() at the start of a read, so the first up
                    // shows the newest entry.
                    if (historyPos <= 0) return null;
                    line.set(history.get(--historyPos), -1);
                } else if (historyPos < history.size() - 1) {
                    line.set(history.get(++historyPos), -1);
                } else {
                    historyPos = history.size();
                    line.set("", -1);
                }
            }
            case "escape" -> {
                if (!suggestions.isEmpty()) {
                    suggestions = List.of();
                    touch(lastLine());
                    return null;
                }
                line.set("", -1);
            }
            default -> {
                boolean mayTakeGhost = name.equals("right") || name.equals("end");
                // Only right and end may accept the ghost suggestion; other keys get an empty one.
                if (!line.key(name, ctrl, mayTakeGhost ? ghost() : "")) return null;
            }
        }
        return edited();
    }

    /** ctrl+c: echo the interrupted line and start fresh. Returns the
     *  reading process when it was waiting, so the cancel can be delivered
     *  to it; otherwise the cancel is held and null is returned. The
     *  reader is dropped either way. */
    Process cancelRead() {
        Process was = reader;
        if (was == null) return null;
        write(line.text() + "^C\n");
        line.set("", 0);
        suggestions = List.of();
        paint = "";
        if (waiting) {
            waiting = false;
            reader = null;
            return was;
        }
        hold(new Cancel());
        reader = null;
        return null;
    }

    /** Image state: lines, read state and users by pid. */
    void save(VoltImage.Writer w) throws IOException {
        w.writeInt(id);
        w.writeInt(lines.size());
        for (Line l : lines) {
            w.string(l.text.toString());
            w.string(l.colors.toString());
            w.writeLong(l.revision);
        }
        w.writeLong(firstLine);
        w.writeInt(generation);
        w.writeLong(revision);
        w.writeByte(color);
        w.writeInt(pid(reader));
        w.writeBoolean(waiting);
        w.writeBoolean(completes);
        w.writeBoolean(live);
        result(w, pending);
        w.writeInt(pid(pendingFor));
        strings(w, suggestions);
        w.writeInt(selected);
        w.writeInt(suggestAt);
        w.string(line.text());
        w.writeInt(line.cursor());
        strings(w, history);
        w.writeInt(historyPos);
        w.string(paint);
        w.writeInt(users.size());
        for (Process p : users) w.writeInt(p.pid);
    }

    static Tty load(VoltImage.Reader r, Map<Integer, Process> byPid) throws IOException {
        Tty t = new Tty(r.readInt());
        t.lines.clear();
        int n = r.readInt();
        for (int i = 0; i < n; i++) {
            Line l = new Line();
            l.text.append(r.string());
            l.colors.append(r.string());
            l.revision = r.readLong();
            t.lines.add(l);
        }
        // A buffer always has at least one line, since lastLine() and write() index the final
        // entry.
        if (t.lines.isEmpty()) t.lines.add(new Line());
        t.firstLine = r.readLong();
        t.generation = r.readInt();
        t.revision = r.readLong();
        t.color = (byte) r.readByte();
        // Pid 0 marks no process on save; it and any pid not in the map load as null.
        t.reader = byPid.get(r.readInt());
        t.waiting = r.readBoolean();
        // The stored byte is read back as a palette index without clamping, so the saved value is
        // expected to already be within 0 to 15.
        t.completes = r.readBoolean();
        t.live = r.readBoolean();
        t.pending = result(r);
        t.pendingFor = byPid.get(r.readInt());
        t.suggestions = List.copyOf(strings(r));
        t.selected = r.readInt();
        t.suggestAt = r.readInt();
        String text = r.string();
        t.line.set(text, r.readInt());
        t.history.addAll(strings(r));
        t.historyPos = r.readInt();
        t.paint = r.string();
        int users = r.readInt();
        for (int i = 0; i < users; i++) {
            Process p = byPid.get(r.readInt());
            // Users whose pid no longer maps to a process are dropped, so the restored deque may
            // be shorter than saved.
            if (p != null) t.users.addLast(p);
        }
        return t;
    }

    private static int pid(Process p) { return p == null ? 0 : p.pid; }

    private static void strings(VoltImage.Writer w, List<String> list) throws IOException {
        w.writeInt(list.size());
        for (String s : list) w.string(s);
    }

    private static List<String> strings(VoltImage.Reader r) throws IOException {
        int n = r.readInt();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(r.string());
        return out;
    }

    private static void result(VoltImage.Writer w, Result res) throws IOException {
        switch (res) {
            case null -> w.writeByte(0);
            case Enter e -> {
                w.writeByte(1);
                w.string(e.text());
            }
            case Tab tab -> {
                w.writeByte(2);
                w.string(tab.text());
                w.writeInt(tab.cursor());
                w.string(tab.choice());
            }
            case Edit e -> {
                w.writeByte(3);
                w.string(e.text());
                w.writeInt(e.cursor());
            }
            case Cancel c -> w.writeByte(4);
        }
    }

    private static Result result(VoltImage.Reader r) throws IOException {
        return switch (r.readByte()) {
            case 0 -> null;
            case 1 -> new Enter(r.string());
            case 2 -> new Tab(r.string(), r.readInt(), r.string());
            case 3 -> new Edit(r.string(), r.readInt());
            case 4 -> new Cancel();
            default -> throw new VoltImage.ImageException("unknown terminal result");
        };
    }

    /** One read result. Tab carries the text and cursor the suggestions
     *  were chosen against; its choice is null when there were no
     *  suggestions. */
    public sealed interface Result permits Enter, Tab, Edit, Cancel {}
    public record Enter(String text) implements Result {}
    public record Tab(String text, int cursor, String choice) implements Result {}
    public record Edit(String text, int cursor) implements Result {}
    public record Cancel() implements Result {}
}
