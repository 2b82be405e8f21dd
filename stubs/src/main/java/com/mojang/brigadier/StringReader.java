// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A cursor over a command line with the readers the argument types use. */
public class StringReader implements ImmutableStringReader {
    private static final char ESCAPE = '\\';
    private final String string;
    private int cursor;

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public StringReader(String string) {
        this.string = string;
    }

    @Override public String getString() { return string; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    @Override public int getTotalLength() { return string.length(); }
    @Override public int getCursor() { return cursor; }
    @Override public String getRemaining() { return string.substring(cursor); }
    @Override public boolean canRead(int length) { return cursor + length <= string.length(); }
    @Override public boolean canRead() { return canRead(1); }
    @Override public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readNumberText() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a number with parse; on a parse failure puts the cursor back before throwing invalid. */
    private <T> T readNumber(Function<String, T> parse, SimpleCommandExceptionType expected,
            DynamicCommandExceptionType invalid) throws CommandSyntaxException {
        int start = cursor;
        String text = readNumberText();
        if (text.isEmpty()) throw expected.createWithContext(this);
        try {
            return parse.apply(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw invalid.createWithContext(this, text);
        }
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, BuiltInExceptions.READER_EXPECTED_INT, BuiltInExceptions.READER_INVALID_INT);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber(Long::parseLong, BuiltInExceptions.READER_EXPECTED_LONG, BuiltInExceptions.READER_INVALID_LONG);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(Double::parseDouble, BuiltInExceptions.READER_EXPECTED_DOUBLE, BuiltInExceptions.READER_INVALID_DOUBLE);
    }

    public float readFloat() throws CommandSyntaxException {
        return readNumber(Float::parseFloat, BuiltInExceptions.READER_EXPECTED_FLOAT, BuiltInExceptions.READER_INVALID_FLOAT);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c == terminator || c == ESCAPE) {
                    out.append(c);
                    escaped = false;
                } else {
                    cursor--;
                    throw BuiltInExceptions.READER_INVALID_ESCAPE.createWithContext(this, String.valueOf(c));
                }
            } else if (c == ESCAPE) {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw BuiltInExceptions.READER_EXPECTED_END_OF_QUOTE.createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value = readString();
        if (value.isEmpty()) throw BuiltInExceptions.READER_EXPECTED_BOOL.createWithContext(this);
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        cursor = start;
        throw BuiltInExceptions.READER_INVALID_BOOL.createWithContext(this, value);
    }
}
