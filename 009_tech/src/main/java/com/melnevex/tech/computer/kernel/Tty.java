package com.melnevex.tech.computer.kernel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * One virtual terminal's screen and line editor. Not thread-safe.
 *
 * <p>The screen is a bounded list of coloured lines. A process reading the line is the reader; key presses
 * and typed text edit the input, and the results a reader cares about ({@link Enter}, {@link Tab},
 * {@link Edit}, {@link Cancel}) either answer a waiting reader directly or are held until it asks
 * ({@link #takePending}).
 */
public final class Tty {

  /** Bounds: past these the oldest lines drop, longer lines wrap and extra input is ignored. */
  public static final int MAX_LINES = 400;
  /**
   * A written line longer than MAX_LINE wraps onto a fresh line rather than being cut.
   */
  public static final int MAX_LINE = 480;
  public static final int MAX_INPUT = 480;
  public static final int MAX_SUGGESTIONS = 50;

  /** The colour index every writer starts with. */
  public static final byte DEFAULT_COLOR = 0x7;

  /** The sixteen palette colours, 0xRRGGBB. */
  public static final int[] PALETTE = {
      0x0B0D12, 0x3D6DF2, 0x3FBF6A, 0x36C5D6, 0xE0525A, 0xC06BE6, 0xE89A3C, 0xC9CED8,
      0x6B7385, 0x7FA7FF, 0x86E29B, 0x8EE8F2, 0xFF8A8F, 0xE7A4FF, 0xF2D55C, 0xF4F6FA
  };

  /** One line of the screen. {@code revision} changes whenever the line does; {@code colors} holds one char
   *  per text char, {@code '0'} plus the index into {@link #PALETTE}. */
  public static final class Line {
    final StringBuilder text = new StringBuilder();
    final StringBuilder colors = new StringBuilder();
    /**
     * Set from the Tty's own counter through touch(), so revisions rise across all lines of one
     * Tty, not per line.
     */
    long revision;

    public String text() { return text.toString(); }

    public String colors() { return colors.toString(); }

    public long revision() { return revision; }
  }

  /** A result for the reader. */
  public sealed interface Result permits Enter, Tab, Edit, Cancel {}
  /** Enter ended the line. */
  public record Enter(String text) implements Result {}
  /** Tab asked for completions, with the line as it stood and the highlighted suggestion (null if none). */
  public record Tab(String text, int cursor, String choice) implements Result {}
  /** The line changed during a live read. */
  public record Edit(String text, int cursor) implements Result {}
  /** The line was cancelled (^C). */
  public record Cancel() implements Result {}

  private final int id;
  private final ArrayList<Line> lines = new ArrayList<>();
  private long firstLine;
  private int generation;
  private long revision = 1L;
  private byte color = DEFAULT_COLOR;

  // The current read.
  private Process reader;
  /**
   * Only one of "answer directly" and "hold" applies: deliver() clears this when it answers, and a
   * later event is held instead.
   */
  private boolean waiting;      // the reader waits for a result; the next event answers it directly
  private boolean completes;    // the current reader handles Tab
  private boolean live;         // the current reader wants every edit
  private Result pending;       // the held result, if any
  private Process pendingFor;
  private List<String> suggestions = List.of();
  private int selected;
  private int suggestAt;        // where the listed completions start in the line
  private final StringBuilder input = new StringBuilder();
  private int cursor;
  private final List<String> history = new ArrayList<>();
  private int historyPos;
  /**
   * Cleared on enter and ^C so one read's colours do not paint the next read's input.
   */
  private String paint = ""; // colour chars for the input; "" = plain
  /**
   * Oldest user first, newest last; session() is the first and foreground() the last.
   */
  private final Deque<Process> users = new ArrayDeque<>();

  Tty(int id) {
    this.id = id;
    lines.add(new Line());
  }

  public int id() { return id; }

  /** Bumped on every change to the screen or the input line. */
  public long revision() { return revision; }

  public long firstLine() { return firstLine; }

  /** Bumped by {@link #clear}. */
  public int generation() { return generation; }

  public List<Line> lines() { return lines; }

  public boolean reading() { return reader != null; }

  public String input() { return input.toString(); }

  public int cursor() { return cursor; }

  /** Colour index stamped onto text written next. */
  public byte color() { return color; }

  /** Clamped to the PALETTE range. */
  void setColor(int palette) { color = (byte) Math.max(0, Math.min(15, palette)); }

  public List<String> suggestions() { return suggestions; }

  public int selected() { return selected; }

  public int suggestAt() { return suggestAt; }

  /** Colours for the current input, one char per input char. */
  public String paint() { return paint; }

  /** Set the colours for the current input, cut to the input cap. */
  void paint(String colors) { paint = colors.length() > MAX_INPUT ? colors.substring(0, MAX_INPUT) : colors; }

  /** The completion preview: the rest of the newest history line that starts with the input (nothing when
   *  not reading, not editing at the end, or for empty input). Only accepted into the input by right/end. */
  public String ghost() {
    // The preview only makes sense when typing at the end: "gi" with history "git log" shows "t
    // log".
    if (reader == null || input.isEmpty() || cursor != input.length()) return "";
    String typed = input.toString();
    for (int i = history.size() - 1; i >= 0; i--) {
      String h = history.get(i);
      // Newest entries win, and an exact match gives no preview because it would add nothing.
      if (h.length() > typed.length() && h.startsWith(typed)) return h.substring(typed.length());
    }
    return "";
  }

  // ---- ownership ----------------------------------------------------------------------------------------

  /** Make {@code p} the newest user. */
  void attach(Process p) {
    // Removing first keeps each process in the deque once and moves a re-attached one to the
    // newest end.
    users.remove(p);
    users.addLast(p);
  }

  /** A process left this TTY: its held result is dropped and, if it was reading, the read ends. */
  void detach(Process p) {
    users.remove(p);
    if (pendingFor == p) {
      pending = null;
      pendingFor = null;
    }
    if (reader == p) {
      reader = null;
      waiting = false;
      suggestions = List.of();
      input.setLength(0);
      cursor = 0;
      // Touching the last line marks the change so the cleared input line repaints.
      touch(lastLine());
    }
  }

  boolean hasUsers() { return !users.isEmpty(); }

  /** The newest user, but only when more than one process shares the TTY. */
  Process foreground() { return users.size() <= 1 ? null : users.peekLast(); }

  Process session() { return users.peekFirst(); }

  // ---- output -------------------------------------------------------------------------------------------

  private Line lastLine() { return lines.get(lines.size() - 1); }

  private void touch(Line line) { line.revision = ++revision; }

  /** Append text: {@code \n} breaks the line, {@code \r} drops, {@code \t} advances to the next 4-column stop,
   *  other control characters drop; lines wrap at {@link #MAX_LINE}. */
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
        // Stops are every 4 columns of the current line: at length 6 this adds 2 spaces, at length
        // 8 it adds 4.
        int spaces = 4 - (line.text.length() % 4);
        for (int s = 0; s < spaces; s++) append(line, ' ');
      } else if (c >= ' ') {
        // The check comes before the append, so a full line gets exactly MAX_LINE chars and the
        // next one starts fresh.
        if (line.text.length() >= MAX_LINE) {
          touch(line);
          line = newLine();
        }
        append(line, c);
      }
    }
    touch(line);
  }

  private void append(Line line, char c) {
    line.text.append(c);
    // Stamps the colour current at write time; later setColor calls do not recolour existing text.
    line.colors.append((char) ('0' + color));
  }

  private Line newLine() {
    Line fresh = new Line();
    lines.add(fresh);
    // firstLine counts dropped lines, so firstLine plus an index gives a stable line number across
    // trimming.
    if (lines.size() > MAX_LINES) {
      lines.remove(0);
      firstLine++;
    }
    return fresh;
  }

  public void clear() {
    lines.clear();
    firstLine = 0;
    // generation tells viewers the whole screen was replaced, which firstLine alone cannot show
    // after it resets to 0.
    generation++;
    lines.add(new Line());
    touch(lines.get(0));
  }

  // ---- the blocking read --------------------------------------------------------------------------------

  Process reader() { return reader; }

  /** A plain read: no seed text, no completions, no live edits. */
  void beginRead(Process p, String prompt) {
    beginRead(p, prompt, "", -1, false, false);
  }

  /** Start a read: write the prompt, then seed the input with {@code text} and the cursor at {@code at}
   *  (negative = end). A live read with seeded input returns its Edit at once; otherwise the reader waits and
   *  null is returned. */
  Result beginRead(Process p, String prompt, String text, int at, boolean completes, boolean live) {
    if (prompt != null && !prompt.isEmpty()) write(prompt); // "" = keep the screen's own tail
    reader = p;
    this.completes = completes;
    this.live = live;
    // A result held for an earlier read must not answer this one.
    pending = null;
    pendingFor = null;
    suggestions = List.of();
    replace(text, at);
    historyPos = history.size();
    touch(lastLine());
    // A live reader seeded with text gets the line at once instead of waiting for the first key.
    if (live && !input.isEmpty()) return new Edit(input.toString(), cursor);
    waiting = true;
    return null;
  }

  /** The reader's answer to its last result. Applied only when {@code forText} is null or still equals the
   *  input: non-null {@code text} replaces the line, non-null {@code suggest} lists up to
   *  {@link #MAX_SUGGESTIONS} completions starting at {@code suggestFrom}. Returns a held result if there is
   *  one; otherwise the reader waits again and null is returned. */
  Result continueRead(String forText, String text, int at, List<String> suggest, int suggestFrom) {
    // forText lets an answer computed for an older line be dropped when the user typed since.
    boolean stale = forText != null && !forText.equals(input.toString());
    if (stale) {
      // The answer is out of date: apply nothing, but a live reader still gets the current line.
      if (live) hold(new Edit(input.toString(), cursor));
    } else {
      if (text != null) {
        replace(text, at);
        if (live) hold(new Edit(input.toString(), cursor));
      }
      if (suggest != null) {
        // The copy detaches the list from the caller, and the cut keeps at most MAX_SUGGESTIONS.
        suggestions = suggest.size() > MAX_SUGGESTIONS
            ? List.copyOf(suggest.subList(0, MAX_SUGGESTIONS)) : List.copyOf(suggest);
        selected = 0;
        // Clamped into 0..input length so suggestAt always points inside the line.
        suggestAt = Math.max(0, Math.min(suggestFrom, input.length()));
      }
    }
    touch(lastLine());
    // A held result goes out before the reader waits again, so an Enter typed while it worked is
    // not lost.
    Result now = takePending(reader);
    if (now != null) return now;
    waiting = true;
    return null;
  }

  /** Take the held result, if it was held for {@code p}. */
  Result takePending(Process p) {
    if (pending != null && pendingFor == p) {
      Result r = pending;
      pending = null;
      pendingFor = null;
      return r;
    }
    return null;
  }

  /** Answer a waiting reader directly, otherwise hold the result. */
  private Result deliver(Result r) {
    if (waiting) {
      waiting = false;
      return r;
    }
    hold(r);
    return null;
  }

  /** Hold one result for the current reader. A held {@link Enter} or {@link Cancel} is never replaced, nor is a
   *  held {@link Tab} by an {@link Edit}; anything else replaces the held result. */
  private void hold(Result r) {
    boolean keep = pending != null && pendingFor == reader
        && (pending instanceof Enter || pending instanceof Cancel || (pending instanceof Tab && r instanceof Edit));
    if (!keep) {
      pending = r;
      pendingFor = reader;
    }
  }

  /** The input changed: repaint and, for a live read, deliver the edit. */
  private Result edited() {
    touch(lastLine());
    return live ? deliver(new Edit(input.toString(), cursor)) : null;
  }

  /** Insert text at the cursor: each printable character in order, control characters skipped, up to
   *  {@link #MAX_INPUT}. */
  Result type(String text) {
    if (reader == null) return null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Characters past MAX_INPUT are dropped, not wrapped; the cursor only advances for
      // characters kept.
      if (c >= 0x20 && input.length() < MAX_INPUT) input.insert(cursor++, c);
    }
    return edited();
  }

  /** Handle a named key: tab | enter | up | down | home | end | left | right | backspace |
   *  ctrl-backspace | delete | escape. */
  Result key(String name, boolean ctrl) {
    if (reader == null) return null;
    switch (name) {
      case "tab" -> {
        if (!completes) return null;
        // The highlighted suggestion is taken before the list is cleared; the reader decides what
        // to do with it.
        String choice = suggestions.isEmpty() ? null : suggestions.get(selected);
        suggestions = List.of();
        touch(lastLine());
        return deliver(new Tab(input.toString(), cursor, choice));
      }
      case "enter" -> {
        String line = input.toString();
        write(line + "\n");
        // history: no consecutive duplicates, newest last, bounded
        if (!line.isBlank() && (history.isEmpty() || !history.get(history.size() - 1).equals(line))) {
          history.add(line);
          // History is capped at MAX_SUGGESTIONS entries, dropping the oldest.
          if (history.size() > MAX_SUGGESTIONS) history.remove(0);
        }
        input.setLength(0);
        cursor = 0;
        suggestions = List.of();
        paint = "";
        Result r = deliver(new Enter(line));
        // Cleared after deliver so a held Enter is still recorded for this reader; the next read
        // must call beginRead.
        reader = null; // one enter, one read
        return r;
      }
      case "up", "down" -> {
        if (!suggestions.isEmpty()) {
          int n = suggestions.size();
          // Adding n - 1 steps back one without going negative: with 3 items, up from 0 gives 2.
          selected = (selected + (name.equals("up") ? n - 1 : 1)) % n;
          touch(lastLine());
          return null; // navigation moves a highlight only - nothing delivered
        }
        // Nothing shown -> history navigation: up = older, down = newer (past the end = fresh empty line).
        if (name.equals("up")) {
          // historyPos equals history.size() at the start of a read, so the first up shows the
          // newest entry.
          if (historyPos <= 0) return null;
          setInput(history.get(--historyPos));
        } else if (historyPos < history.size() - 1) setInput(history.get(++historyPos));
        else { historyPos = history.size(); setInput(""); }
      }
      case "escape" -> {
        // Dismiss the list; with nothing shown, clear the line.
        if (!suggestions.isEmpty()) {
          suggestions = List.of();
          touch(lastLine());
          return null;
        }
        setInput("");
      }
      case "backspace" -> {
        if (ctrl) {
          while (cursor > 0 && input.charAt(cursor - 1) == ' ') input.deleteCharAt(--cursor);
          while (cursor > 0 && input.charAt(cursor - 1) != ' ') input.deleteCharAt(--cursor);
        } else if (cursor > 0) input.deleteCharAt(--cursor);
      }
      case "delete" -> { if (cursor < input.length()) input.deleteCharAt(cursor); }
      case "left" -> cursor = Math.max(0, cursor - 1);
      case "right", "end" -> {
        // With a history match shown at the end of the line, right and end accept it into the input.
        String ghost = ghost();
        if (!ghost.isEmpty()) {
          // Accepting the preview still respects MAX_INPUT; only the part that fits is added.
          input.append(ghost, 0, Math.min(ghost.length(), MAX_INPUT - input.length()));
          cursor = input.length();
        } else if (name.equals("right")) cursor = Math.min(input.length(), cursor + 1);
        else cursor = input.length();
      }
      case "home" -> cursor = 0;
      default -> { return null; }
    }
    return edited();
  }

  private void setInput(String text) {
    input.setLength(0);
    input.append(text);
    cursor = input.length();
  }

  /** Replace the input wholesale. Newlines flatten to spaces, then the text is cut to MAX_INPUT; the cursor
   *  clamps (negative = end). */
  private void replace(String text, int at) {
    input.setLength(0);
    String start = text == null ? "" : text.replace('\n', ' ');
    // The cut keeps at most MAX_INPUT chars; a null text gives an empty line.
    input.append(start, 0, Math.min(start.length(), MAX_INPUT));
    // A cursor past the end clamps to the end; negative means the end.
    cursor = at < 0 ? input.length() : Math.min(at, input.length());
  }

  /** Break the current line (^C). Returns the reader when it was waiting, for the caller to answer; otherwise
   *  a {@link Cancel} is held for it and null is returned. */
  Process cancelRead() {
    Process was = reader;
    if (was == null) return null;
    // The abandoned input stays on screen followed by ^C, then a new line.
    write(input + "^C\n");
    input.setLength(0);
    cursor = 0;
    suggestions = List.of();
    paint = "";
    if (waiting) {
      waiting = false;
      reader = null;
      // The caller must answer the returned waiting reader itself; nothing is held for it.
      return was;
    }
    hold(new Cancel());
    reader = null;
    return null;
  }
}
