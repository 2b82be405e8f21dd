package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.WorldProbe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serialises the desktop for a viewer, one frame per call.
 *
 * <p>Wire format: a scalar header, then tagged sections that are only written when their revision
 * changed since this viewer was last sent them, then an END tag. Window content ships as draw-op
 * lists keyed by content revision; terminal windows ship their changed lines. All integers
 * big-endian (DataStream default); floats 32-bit.</p>
 *
 * <p>One cursor per viewer: sync speaks in deltas, so two viewers means two cursors.</p>
 */
public final class DesktopSync {

    private DesktopSync() {}

    /** One viewer's sync session: what it has acknowledged and what it was last sent. */
    public static final class Viewer {
        /** Remembered state = exactly what the last frame sent to this viewer carried. */
        private Kernel.State state;
        private int postCount = -1;
        private long displayRevision = -1;
        private long appsRevision = -1;
        private long toastRevision = -1;
        private long kernelRevision = -1;
        private long themeRevision = -1;
        private long commandsRevision = -1;
        private int[] eyes = new int[0]; // flat [windowId, eye][] as last sent
        /** id → contentRevision last sent. */
        private final Map<Integer, Long> canvas = new HashMap<>();

        /**
         * id → [tty generation, revision] last sent.
         * Keyed like {@link #canvas}; dropped with the window when it closes, and cleared whenever
         * the kernel state changes, so the terminal is then sent from the full buffer.
         */
        private final Map<Integer, long[]> ttys = new HashMap<>();

        private int ticksSinceHeader;

        /** Frame being sent in parts, and how many of its bytes have gone out. */
        private byte[] sending;
        private int sent;

        /** Last sequence the viewer acknowledged, and the one echoed in the last header. */
        private int acked;
        private int ackSent;

        public void acknowledge(int sequence) {
            acked = sequence;
        }
    }

    public static final byte END = 0, POST = 1, APPS = 2, WINDOWS = 3, CANVAS = 4, TTY = 5,
            TOASTS = 6, THEME = 7, COMMANDS = 8, EYES = 9;

    /** A header frame goes out at least this often, even when nothing changed. */
    private static final int HEADER_EVERY = 10;

    /** Cap on terminal lines sent per update, so one huge terminal can't blow a frame. */
    private static final int MAX_TTY_LINES_PER_UPDATE = 400;

    /** Modified-UTF string limit: writeUTF throws for encoded lengths beyond one unsigned short. */
    private static final int MAX_UTF_BYTES = 65535;

    /**
     * Serialises one tick for one viewer, or {@code null} when the state, kernel revision and
     * acknowledgement are unchanged and a header went out less than {@link #HEADER_EVERY} ticks
     * ago. Side effect: advances the viewer's cursor to what this frame carries.
     */
    public static byte[] encode(Kernel k, Viewer v) {
        // The state is compared by identity, so any switch of kernel state resets this viewer's
        // cursor further down.
        boolean stateChanged = v.state != k.state();
        long revision = k.revision();
        v.ticksSinceHeader++;
        // A pending acknowledgement forces a frame, so the echo reaches the viewer even when
        // nothing else changed.
        if (!stateChanged && revision == v.kernelRevision && v.acked == v.ackSent
                && v.ticksSinceHeader < HEADER_EVERY) {
            return null;
        }
        // Every frame sent counts as a header, since the scalar header below is always written.
        v.ticksSinceHeader = 0;
        v.kernelRevision = revision;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            Machine m = k.machine();
            out.writeByte(k.state().ordinal());
            out.writeFloat((float) m.watts());
            out.writeFloat(m.storedMillijoules() / 1000f);
            out.writeFloat(m.capacityMillijoules() / 1000f);
            out.writeBoolean(m.supplied());
            out.writeFloat((float) k.load());
            out.writeLong(clock(m));
            out.writeInt(v.acked); // echo the viewer's last acknowledged sequence

            // Recorded before any section is written, so the next call sees no pending echo until
            // the viewer acknowledges again.
            v.ackSent = v.acked;
            if (stateChanged) { // new layout: everything below is relative to an empty cursor
                v.state = k.state();
                v.postCount = -1;
                // kernelRevision is left alone here because it was just set above for this frame.
                v.displayRevision = v.appsRevision = v.toastRevision = v.themeRevision = v.commandsRevision = -1;
                v.eyes = new int[0];
                v.canvas.clear();
                v.ttys.clear();
            }

            // Theme is checked after the reset, so a state change always resends it.
            if (k.themeRevision() != v.themeRevision) {
                v.themeRevision = k.themeRevision();
                writeTheme(out, k);
            }

            // A POST log whose size is unchanged but whose lines were edited is not resent.
            if (k.state() == Kernel.State.POST && k.post().size() != v.postCount) {
                v.postCount = k.post().size(); // the log's size stands in for its revision
                out.writeByte(POST);
                out.writeShort(k.post().size());
                for (String line : k.post()) utf(out, line);
            }

            if (k.appsRevision() != v.appsRevision) {
                v.appsRevision = k.appsRevision();
                out.writeByte(APPS);
                out.writeShort(k.apps().size());
                for (Kernel.App app : k.apps()) {
                    utf(out, app.name());
                    utf(out, app.path());
                    utf(out, app.icon());
                    out.writeShort(app.x());
                    out.writeShort(app.y());
                }
            }

            List<Window> windows = k.display().windows();
            if (k.display().revision() != v.displayRevision) {
                v.displayRevision = k.display().revision();
                out.writeByte(WINDOWS);
                out.writeShort(windows.size());
                for (Window w : windows) {
                    out.writeInt(w.id());
                    utf(out, w.title() == null ? "" : w.title());
                    utf(out, w.icon() == null ? "app" : w.icon());
                    out.writeShort(w.x());
                    out.writeShort(w.y());
                    out.writeShort(w.w());
                    out.writeShort(w.h());
                    out.writeByte(w.state().ordinal());
                    out.writeBoolean(w.resizable());
                    out.writeBoolean(w.tty() != null);
                    out.writeInt(w.background());
                    out.writeShort(w.minW);
                    out.writeShort(w.minH);
                }
            }

            // Eyes are not covered by the display revision, so compare them directly.
            // Emitted as one section covering every window.
            int[] eyes = new int[windows.size() * 2];
            for (int i = 0; i < windows.size(); i++) {
                eyes[2 * i] = windows.get(i).id();
                eyes[2 * i + 1] = k.eye(windows.get(i));
            }
            if (!Arrays.equals(eyes, v.eyes)) {
                v.eyes = eyes;
                out.writeByte(EYES);
                out.writeShort(windows.size());
                for (int i = 0; i < eyes.length; i += 2) {
                    out.writeInt(eyes[i]);
                    // Only the low byte of each eye value goes on the wire.
                    out.writeByte(eyes[i + 1]);
                }
            }

            // Command catalogue, capped at 400 entries.
            if (k.commandsRevision() != v.commandsRevision) {
                v.commandsRevision = k.commandsRevision();
                // The literal 8 is the COMMANDS tag.
                out.writeByte(8);
                List<Kernel.Command> cmds = k.commands();
                // At most 400 commands go out, but the count written matches the entries that
                // follow.
                int n = Math.min(cmds.size(), 400);
                out.writeShort(n);
                for (int i = 0; i < n; i++) {
                    utf(out, cmds.get(i).name());
                    utf(out, cmds.get(i).summary());
                }
            }

            // Content for every window: a terminal section for tty windows, draw ops otherwise.
            // Remembered state for windows that have closed is dropped.
            Set<Integer> open = new java.util.HashSet<>();
            for (Window w : windows) {
                open.add(w.id());
                // Each open window writes a section here only when its content changed for this
                // viewer.
                if (w.tty() != null) writeTty(out, v, w);
                else writeCanvas(out, v, w);
            }
            // Pruning happens after the loop, so a window id reused later starts with no
            // remembered revision and is sent in full.
            v.canvas.keySet().retainAll(open);
            v.ttys.keySet().retainAll(open);

            if (k.toastRevision() != v.toastRevision) {
                v.toastRevision = k.toastRevision();
                out.writeByte(TOASTS);
                // Toast count is one byte, so more than 255 toasts wrap the count on the wire.
                out.writeByte(k.toasts().size());
                for (Kernel.Toast t : k.toasts()) utf(out, t.text());
            }

            // END closes every frame, including one that carries only the header.
            out.writeByte(END);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail on write, so this only wraps the checked
            // exception.
            throw new IllegalStateException("desktop sync encoding failed", e);
        }
        return bytes.toByteArray();
    }

    private static void writeTheme(DataOutputStream out, Kernel k) throws IOException {
        Theme t = k.theme();
        out.writeByte(THEME);
        utf(out, t.id()); utf(out, t.name()); utf(out, t.wallpaper()); utf(out, t.flags());
        int[] tk = t.tokens();
        out.writeShort(tk.length);
        for (int c : tk) out.writeInt(c);
        // The terminal palette has no length prefix; the reader must already know its size.
        for (int c : t.tty()) out.writeInt(c);
        List<Theme> all = k.themes();
        // Theme list is capped at 64, so its count fits the single byte written next.
        int n = Math.min(all.size(), 64);
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            Theme o = all.get(i);
            utf(out, o.id());
            utf(out, o.name());
            out.writeInt(o.color("wall"));
            out.writeInt(o.color("window"));
            out.writeInt(o.color("accent"));
            out.writeInt(o.color("text"));
        }
    }

    private static void writeCanvas(DataOutputStream out, Viewer v, Window w) throws IOException {
        Long seen = v.canvas.get(w.id());
        // Unboxed comparison; a Long compared with == against another Long would compare
        // references.
        if (seen != null && seen == w.contentRevision()) return; // unchanged: the viewer remembers
        // The revision is recorded even if some ops are dropped by the cap, so dropped ops are not
        // retried until content changes.
        v.canvas.put(w.id(), w.contentRevision());
        // Send every op that still fits under the cap; ops that would exceed it are skipped.
        List<Window.DrawOp> ops = w.front();
        int count = 0, bytes = 0;
        boolean[] sent = new boolean[ops.size()];
        // This is a greedy first-fit pass: a large op that does not fit is skipped while smaller
        // later ones may still be sent, so op order is kept but gaps can appear.
        for (int i = 0; i < ops.size(); i++) {
            int size = opBytes(ops.get(i));
            if (bytes + size <= MAX_CANVAS_BYTES) {
                sent[i] = true;
                bytes += size;
                count++;
            }
        }
        out.writeByte(CANVAS);
        out.writeInt(w.id());
        // count fits a short only while the ops sent number under 65536; with 13 bytes each, the
        // 512 KiB cap allows about 40000.
        out.writeShort(count);
        for (int i = 0; i < ops.size(); i++) {
            if (!sent[i]) continue;
            Window.DrawOp op = ops.get(i);
            out.writeByte(op.kind());
            out.writeShort(op.x());
            out.writeShort(op.y());
            out.writeShort(op.w());
            out.writeShort(op.h());
            out.writeInt(op.color());
            if (op.hasText()) utf(out, op.text());
        }
    }

    /** Wire size of one front op: 13 fixed bytes, plus length prefix and modified-UTF text. */
    private static int opBytes(Window.DrawOp op) {
        // 13 = kind 1 + four shorts 8 + color 4; text adds the 2-byte prefix and its encoded
        // bytes, capped as utf() would cut them.
        return 13 + (op.hasText() ? 2 + Math.min(MAX_UTF_BYTES, utfBytes(op.text())) : 0);
    }

    /**
     * Writes one terminal section. Every visible line goes out when this viewer has not been sent
     * this terminal or its generation changed; otherwise only the lines changed since the revision
     * last sent go out, each keyed by its index among the visible lines.
     */
    private static void writeTty(DataOutputStream out, Viewer v, Window w) throws IOException {
        Tty tty = w.tty();
        long[] seen = v.ttys.get(w.id());
        // A new generation means the old line indices no longer apply, so every line is resent.
        boolean full = seen == null || seen[0] != tty.generation(); // first sight, or a new generation
        if (!full && seen[1] == tty.revision()) return;             // unchanged: the viewer remembers
        // -1 makes every line count as changed, since line revisions are compared with
        // greater-than.
        long since = full ? -1 : seen[1];
        v.ttys.put(w.id(), new long[]{tty.generation(), tty.revision()});

        java.util.List<Tty.Line> lines = tty.lines();
        int changed = 0; // only counted so we can prefix the count before writing the lines
        for (Tty.Line line : lines) if (line.revision() > since) changed++;
        // Once capped, the lines with lower indices are sent first and the rest are not sent at
        // all, but the stored revision already covers them.
        changed = Math.min(changed, MAX_TTY_LINES_PER_UPDATE);

        out.writeByte(TTY);
        out.writeInt(w.id());
        // The generation is narrowed to an int on the wire.
        out.writeInt(tty.generation());
        out.writeLong(tty.firstLine());
        // Visible line count is sent as a short, as is each line index below.
        out.writeShort(lines.size()); // visible line count
        // readline state; each suggestion is cut to 64 characters.
        out.writeBoolean(tty.reading());
        utf(out, tty.input());
        out.writeShort(tty.cursor());
        java.util.List<String> suggestions = tty.suggestions();
        // Suggestion count and the selected index are single bytes.
        out.writeByte(suggestions.size());
        for (String option : suggestions) utf(out, option.length() > 64 ? option.substring(0, 64) : option);
        out.writeByte(tty.selected());
        out.writeShort(tty.suggestAt());
        utf(out, tty.ghost());
        utf(out, tty.paint());
        out.writeShort(changed);
        int written = 0;
        // Stops at the capped count so the number written matches the prefix.
        for (int i = 0; i < lines.size() && written < changed; i++) {
            Tty.Line line = lines.get(i);
            if (line.revision() <= since) continue;
            out.writeShort(i); // index within the visible lines
            utf(out, line.text());
            utf(out, line.colors());
            written++;
        }
    }

    /**
     * Writes {@code s} with writeUTF, first truncating it on a character boundary when its encoded
     * size exceeds the 65535-byte limit, so a surrogate pair is never split and writeUTF never throws.
     */
    static void utf(DataOutputStream out, String s) throws IOException {
        // Cheap length test first, so the common case does not re-scan the string to count bytes.
        if (s.length() > (MAX_UTF_BYTES / 3) && utfBytes(s) > MAX_UTF_BYTES) {
            int bytes = 0, end = 0;
            while (end < s.length()) {
                int size = charBytes(s.charAt(end));
                if (bytes + size > MAX_UTF_BYTES) break;
                bytes += size;
                end++;
            }
            // Dropping a trailing high surrogate keeps its pair whole.
            if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
            s = s.substring(0, end);
        }
        out.writeUTF(s);
    }

    /** Exact modified-UTF byte count for {@code s} as DataOutputStream.writeUTF would encode it. */
    static int utfBytes(String s) {
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) bytes += charBytes(s.charAt(i));
        return bytes;
    }

    private static int charBytes(char c) {
        // U+0000 takes 2 bytes in modified UTF-8, hence the lower bound of 1.
        return c >= 1 && c <= 0x7F ? 1 : (c <= 0x7FF ? 2 : 3);
    }

    // --- frame delivery -------------------------------------------------------------------
    // A frame larger than MAX_PART is split into several parts, handed out one per call.

    /** Largest payload per delivery. */
    public static final int MAX_PART = 65536;

    /** Largest canvas section sent per window. */
    public static final int MAX_CANVAS_BYTES = 512 * 1024;

    /** One outbound delivery: the bytes and whether more of the current frame follows. */
    public record Part(byte[] data, boolean more) {}

    /**
     * Next outbound delivery for {@code v}. A frame at or under {@link #MAX_PART} returns
     * unfragmented. A larger frame's first part is returned and the remainder held on the
     * {@link Viewer}, so one large encode yields {@code ceil(size/MAX_PART)} {@code next} calls,
     * all against the cursor {@link #encode} advanced once. After the final part the held state
     * clears and the next call encodes fresh.
     */
    public static Part next(Kernel k, Viewer v) {
        if (v.sending == null) {
            byte[] encoded = encode(k, v);
            // Nothing changed: no delivery this tick.
            if (encoded == null) return null;
            if (encoded.length <= MAX_PART) return new Part(encoded, false);
            // The cursor has already advanced to this frame, so the held parts must all go out
            // before encoding again.
            v.sending = encoded;
            v.sent = 0;
        }
        int end = Math.min(v.sending.length, v.sent + MAX_PART);
        // With 65536-byte parts, a 150000-byte frame goes out as 65536, 65536, 17928.
        byte[] part = Arrays.copyOfRange(v.sending, v.sent, end);
        boolean more = end < v.sending.length;
        v.sent = end;
        if (!more) v.sending = null;
        return new Part(part, more);
    }

    /** The machine's local time; a negative value is folded back into the 24000-tick day. */
    public static long clock(Machine m) {
        long local = WorldProbe.localTime(m);
        // floorMod maps e.g. -1000 to 23000; non-negative times pass through unchanged, even past
        // one day.
        return local < 0 ? Math.floorMod(local, 24000L) : local;
    }
}
