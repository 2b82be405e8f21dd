package com.melnevex.tech.computer.kernel;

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
 * Compact binary encoding of the desktop state, so a computer's screen can be
 * sent to its viewers cheaply. One frame is a sequence of tagged records,
 * and a {@link Viewer} remembers what it last sent so each frame carries only
 * what actually changed:
 *
 * <pre>
 * header   STATE power
 * theme    THEME the active theme and its whole token palette
 * post     POST boot-screen text
 * apps     APPS the installed apps
 * desktop  WINDOWS the open windows' frames
 * eyes     EYES each window's eye value
 * commands COMMANDS the known commands and their summaries
 * content  CANVAS only the drawing that changed
 * tty      TTY terminal scrollback and line editor
 * overlay  TOASTS popup notices
 * END
 * </pre>
 *
 * <p>This class only decides which windows' {@link Window.DrawOp draw ops} to
 * include. The first frame a viewer sees is a full frame; every frame after
 * is a delta.
 */
public final class DesktopSync {
    public static final byte END = 0, POST = 1, APPS = 2, WINDOWS = 3, CANVAS = 4, TTY = 5;
    public static final byte TOASTS = 6, THEME = 7, COMMANDS = 8, EYES = 9;

    /** A header (energy readout) goes out at least this often, even when idle. */
    private static final int HEADER_EVERY = 10;

    /**
     * Cap on lines serialised per tty window per frame. Only lines whose
     * revision passed the viewer's last-seen mark are shipped, capped here so a
     * burst of output can't blow up the packet size.
     */
    private static final int MAX_TTY_LINES_PER_UPDATE = 400;

    private DesktopSync() {}

    /**
     * What one viewer already holds. Parts are re-sent only when their
     * revision changes.
     */
    public static final class Viewer {
        private Kernel.State state;
        private int postCount = -1;
        private long displayRevision = -1, appsRevision = -1, toastRevision = -1, kernelRevision = -1;
        private int ticksSinceHeader;
        private long themeRevision = -1, commandsRevision = -1;
        private int[] eyes = new int[0];
        /** Window id → the contentRevision last sent ({@link Window#contentRevision}). */
        private final Map<Integer, Long> canvas = new HashMap<>();
        /** Window id → tty {@code {generation, revision}} last sent (terminal windows). */
        private final Map<Integer, long[]> ttys = new HashMap<>();
    }

    /**
     * One tty window's content: the scrollback lines (text and colours) plus the
     * volatile header (input buffer, cursor, suggestion popup). Only lines whose
     * revision passed the viewer's last-seen mark go out, unless the tty's
     * generation changed, in which case all lines are sent.
     */
    private static void writeTty(DataOutputStream out, Viewer viewer, Window win) throws IOException {
        Tty tty = win.tty();
        long[] have = viewer.ttys.get(win.id());
        // A first sight of this window or a new generation means the viewer's copy is stale, so
        // every line is treated as new.
        boolean full = have == null || have[0] != tty.generation();
        // Minus one is below any line revision, so a full send passes every line through the
        // filter below.
        long sinceRev = full ? -1 : have[1];
        // An unchanged generation and revision means the viewer already holds every line, so no
        // TTY record is written at all.
        if (!full && have[1] == tty.revision()) return; // idle terminal: nothing to ship
        // The marks are recorded before writing, so the next frame only ships lines newer than
        // this one even when the cap cut this frame short.
        viewer.ttys.put(win.id(), new long[] {tty.generation(), tty.revision()});

        List<Tty.Line> lines = tty.lines();
        // How many of these we'll actually ship after the cap; pre-computed so
        // the record header is correct before the lines are written.
        int toSend = 0;
        // Counted in a first pass because the line count is written ahead of the lines and cannot
        // be patched afterwards.
        for (Tty.Line l : lines) if (l.revision() > sinceRev) toSend++;
        toSend = Math.min(toSend, MAX_TTY_LINES_PER_UPDATE);

        out.writeByte(TTY);
        out.writeInt(win.id());
        out.writeInt(tty.generation());
        out.writeLong(tty.firstLine());
        // The total line count goes out even when only a few lines follow, so the viewer knows how
        // long the scrollback is.
        out.writeShort(lines.size());
        out.writeBoolean(tty.reading());
        // Input-line header (always shipped).
        out.writeUTF(tty.input());
        out.writeShort(tty.cursor());
        List<String> sugg = tty.suggestions();
        out.writeByte(sugg.size());
        // Suggestions are cut to 64 characters each to keep the header small.
        for (String s : sugg) out.writeUTF(s.length() > 64 ? s.substring(0, 64) : s);
        out.writeByte(tty.selected());
        out.writeShort(tty.suggestAt());
        out.writeUTF(tty.ghost());
        out.writeUTF(tty.paint());
        out.writeShort(toSend);
        int shipped = 0;
        // The loop stops at toSend, so with more changed lines than the cap only the earliest
        // changed lines go out; later ones are skipped for this frame.
        for (int i = 0; i < lines.size() && shipped < toSend; i++) {
            Tty.Line l = lines.get(i);
            if (l.revision() <= sinceRev) continue;
            // Each shipped line carries its index so the viewer can place it among lines it
            // already has.
            out.writeShort(i);
            out.writeUTF(l.text());
            out.writeUTF(l.colors());
            shipped++;
        }
    }

    /**
     * The frame for {@code kernel} since {@code viewer} last looked, or
     * {@code null} when the kernel revision is unchanged and no header is due.
     * Closed windows drop out of the viewer's canvas and tty sets.
     */
    public static byte[] encode(Kernel kernel, Viewer viewer) {
        // A power-state change forces a full frame, because the viewer's cached revisions belong
        // to the old state.
        boolean reset = viewer.state != kernel.state();
        long kernelRev = kernel.revision();
        // The counter rises on every call, so an idle kernel still sends a header once every
        // HEADER_EVERY calls, for example on the tenth of ten idle calls.
        viewer.ticksSinceHeader++;
        if (!reset && kernelRev == viewer.kernelRevision && viewer.ticksSinceHeader < HEADER_EVERY) {
            return null;
        }
        viewer.ticksSinceHeader = 0;
        viewer.kernelRevision = kernelRev;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            Machine m = kernel.machine();
            // The header is always written, even when nothing below changed, so energy readouts
            // stay current.
            out.writeByte(kernel.state().ordinal());
            out.writeFloat((float) m.watts());
            out.writeFloat(m.storedMillijoules() / 1000f);
            out.writeFloat(m.capacityMillijoules() / 1000f);
            out.writeBoolean(m.supplied());
            out.writeFloat((float) kernel.load());
            out.writeLong(m.dayTime());

            // Every remembered revision is set back to minus one so each following record compares
            // unequal and is sent whole.
            if (reset) {
                viewer.state = kernel.state();
                viewer.postCount = -1;
                viewer.displayRevision = -1;
                viewer.appsRevision = -1;
                viewer.toastRevision = -1;
                viewer.themeRevision = -1;
                viewer.commandsRevision = -1;
                viewer.eyes = new int[0];
                viewer.canvas.clear();
                viewer.ttys.clear();
            }
            if (kernel.themeRevision() != viewer.themeRevision) {
                viewer.themeRevision = kernel.themeRevision();
                writeTheme(out, kernel);
            }
            // Boot text is sent only while in POST and only when the line count grew or changed,
            // so edits that keep the count are not noticed.
            if (kernel.state() == Kernel.State.POST && kernel.post().size() != viewer.postCount) {
                viewer.postCount = kernel.post().size();
                out.writeByte(POST);
                out.writeShort(kernel.post().size());
                for (String line : kernel.post()) out.writeUTF(line);
            }
            if (kernel.appsRevision() != viewer.appsRevision) {
                viewer.appsRevision = kernel.appsRevision();
                out.writeByte(APPS);
                out.writeShort(kernel.apps().size());
                for (Kernel.App app : kernel.apps()) {
                    out.writeUTF(app.name());
                    out.writeUTF(app.path());
                    out.writeUTF(app.icon());
                    out.writeShort(app.x());
                    out.writeShort(app.y());
                }
            }

            // Window frames follow display revision, but eyes and contents are checked every frame
            // regardless.
            List<Window> windows = kernel.display().windows();
            if (kernel.display().revision() != viewer.displayRevision) {
                viewer.displayRevision = kernel.display().revision();
                out.writeByte(WINDOWS);
                out.writeShort(windows.size());
                for (Window win : windows) {
                    out.writeInt(win.id());
                    out.writeUTF(win.title() == null ? "" : win.title());
                    out.writeUTF(win.icon() == null ? "app" : win.icon());
                    out.writeShort(win.x());
                    out.writeShort(win.y());
                    out.writeShort(win.w());
                    out.writeShort(win.h());
                    out.writeByte(win.state().ordinal());
                    out.writeBoolean(win.resizable());
                    out.writeBoolean(win.tty() != null);
                    out.writeInt(win.background());
                    // Advertised minimum content size.
                    out.writeShort(win.minW);
                    out.writeShort(win.minH);
                }
            }

            // Pairs of window id and the kernel's eye value for that window.
            int[] eyes = new int[windows.size() * 2];
            for (int e = 0; e < windows.size(); e++) {
                eyes[2 * e] = windows.get(e).id();
                eyes[2 * e + 1] = kernel.eye(windows.get(e));
            }
            if (!Arrays.equals(eyes, viewer.eyes)) {
                viewer.eyes = eyes;
                out.writeByte(EYES);
                out.writeShort(windows.size());
                for (int e = 0; e < eyes.length; e += 2) {
                    out.writeInt(eyes[e]);
                    // Only the low byte of each eye value goes on the wire.
                    out.writeByte(eyes[e + 1]);
                }
            }

            if (kernel.commandsRevision() != viewer.commandsRevision) {
                viewer.commandsRevision = kernel.commandsRevision();
                out.writeByte(COMMANDS);
                List<Kernel.Command> cmds = kernel.commands();
                // Commands share the tty line cap, so at most 400 are listed.
                int cap = Math.min(cmds.size(), MAX_TTY_LINES_PER_UPDATE);
                out.writeShort(cap);
                for (int c = 0; c < cap; c++) {
                    out.writeUTF(cmds.get(c).name());
                    out.writeUTF(cmds.get(c).summary());
                }
            }

            Set<Integer> open = new HashSet<>();
            for (Window win : windows) {
                open.add(win.id());
                if (win.tty() != null) writeTty(out, viewer, win);
                else writeCanvas(out, viewer, win);
            }
            // Dropping closed windows here means a reopened id starts from a full send.
            viewer.canvas.keySet().retainAll(open);
            viewer.ttys.keySet().retainAll(open);
            if (kernel.toastRevision() != viewer.toastRevision) {
                viewer.toastRevision = kernel.toastRevision();
                out.writeByte(TOASTS);
                out.writeByte(kernel.toasts().size());
                for (Kernel.Toast toast : kernel.toasts()) out.writeUTF(toast.text());
            }
            out.writeByte(END);
        } catch (IOException shouldNotHappen) {
            throw new IllegalStateException("desktop sync encoding failed", shouldNotHappen);
        }
        return bytes.toByteArray();
    }

    /** Theme record: active theme identity and colour tokens, plus the catalog. */
    private static void writeTheme(DataOutputStream out, Kernel kernel) throws IOException {
        Theme theme = kernel.theme();
        out.writeByte(THEME);
        out.writeUTF(theme.id());
        out.writeUTF(theme.name());
        out.writeUTF(theme.wallpaper());
        out.writeUTF(theme.flags());
        int[] tokens = theme.tokens();
        out.writeShort(tokens.length);
        for (int color : tokens) out.writeInt(color);
        // The tty palette is written without a count, so the reader must already know its length.
        for (int color : theme.tty()) out.writeInt(color);
        List<Theme> all = kernel.themes();
        // The catalog is capped at 64 themes so its count fits in one byte.
        int count = Math.min(all.size(), 64);
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            Theme card = all.get(i);
            out.writeUTF(card.id());
            out.writeUTF(card.name());
            out.writeInt(card.color("wall"));
            out.writeInt(card.color("window"));
            out.writeInt(card.color("accent"));
            out.writeInt(card.color("text"));
        }
    }

    /** CANVAS record: the window's whole picture, sent only when it changed. */
    private static void writeCanvas(DataOutputStream out, Viewer viewer, Window win) throws IOException {
        Long sent = viewer.canvas.get(win.id());
        // The unboxed comparison is by value; a null means this window was never sent.
        if (sent != null && sent == win.contentRevision()) return;
        viewer.canvas.put(win.id(), win.contentRevision());
        List<Window.DrawOp> ops = win.front();
        out.writeByte(CANVAS);
        out.writeInt(win.id());
        out.writeShort(ops.size());
        for (Window.DrawOp op : ops) {
            out.writeByte(op.kind());
            out.writeShort(op.x());
            out.writeShort(op.y());
            out.writeShort(op.w());
            out.writeShort(op.h());
            out.writeInt(op.color());
            // Text follows only for ops that have it, so the reader must use the same test on
            // kind.
            if (op.hasText()) out.writeUTF(op.text());
        }
    }
}
