package com.melnevex.tech.computer.kernel;

/**
 * The input line of a {@link Tty} read: its text and cursor, and the editing keys. Taken out of
 * 009's Tty, which edits its input inline (input, cursor, setInput, replace); the rules are the
 * same: at most {@link Tty#MAX_INPUT} characters, control characters skipped, newlines flattened.
 */
final class LineEditor {

    private final StringBuilder text = new StringBuilder();
    /**
     * Every method keeps the cursor between 0 and the text length, so it is always a valid insert
     * position.
     */
    private int cursor;

    String text() { return text.toString(); }

    int cursor() { return cursor; }

    int length() { return text.length(); }

    boolean isEmpty() { return text.isEmpty(); }

    boolean atEnd() { return cursor == text.length(); }

    /** Replace the line wholesale. Newlines flatten to spaces, the text is cut to MAX_INPUT; the
     *  cursor clamps (negative = end). */
    void set(String s, int at) {
        text.setLength(0);
        String start = s == null ? "" : s.replace('\n', ' ');
        // The cut comes after flattening, so the stored line never holds more than MAX_INPUT
        // characters.
        text.append(start, 0, Math.min(start.length(), Tty.MAX_INPUT));
        // An at of -1 puts the cursor at the end; an at of 99 on a 5-character line gives 5.
        cursor = at < 0 ? text.length() : Math.min(at, text.length());
    }

    /** Insert text at the cursor: printable characters in order, control characters skipped,
     *  characters past MAX_INPUT dropped. */
    void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The post-increment keeps typed characters in order: "ab" typed at cursor 2 lands as
            // positions 2 and 3, leaving the cursor at 4. Once the line is full, the rest is
            // skipped rather than ending the loop.
            if (c >= 0x20 && text.length() < Tty.MAX_INPUT) text.insert(cursor++, c);
        }
    }

    /**
     * An editing key: backspace (ctrl: a word), delete, left, right, home, end. Right and end
     * accept {@code ghost}, the shown completion, when there is one. False for a key that is not
     * an editing key.
     */
    boolean key(String name, boolean ctrl, String ghost) {
        switch (name) {
            case "backspace" -> {
                // First the spaces just before the cursor go, then the word before them: "ls foo
                // " with the cursor at the end becomes "ls ".
                if (ctrl) {
                    while (cursor > 0 && text.charAt(cursor - 1) == ' ') text.deleteCharAt(--cursor);
                    while (cursor > 0 && text.charAt(cursor - 1) != ' ') text.deleteCharAt(--cursor);
                } else if (cursor > 0) text.deleteCharAt(--cursor);
            }
            case "delete" -> { if (cursor < text.length()) text.deleteCharAt(cursor); }
            case "left" -> cursor = Math.max(0, cursor - 1);
            case "right", "end" -> {
                if (ghost != null && !ghost.isEmpty()) {
                    // The ghost goes on the end of the line, not at the cursor, cut to the room
                    // left, and the cursor then jumps to the end.
                    text.append(ghost, 0, Math.min(ghost.length(), Tty.MAX_INPUT - text.length()));
                    cursor = text.length();
                } else if (name.equals("right")) cursor = Math.min(text.length(), cursor + 1);
                else cursor = text.length();
            }
            case "home" -> cursor = 0;
            // Returning false leaves the key to the caller.
            default -> { return false; }
        }
        return true;
    }
}
