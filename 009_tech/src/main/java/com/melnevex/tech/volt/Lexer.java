/*
 * Turns source text into a flat token list in one left-to-right pass, keeping a running line count
 * that also advances on newlines inside block comments, quoted text and line-joining escapes.
 * tokenize tries each token shape in a fixed order: newlines and whitespace, comments, numbers,
 * words, quoted text, two-character symbols, then single symbols. The first shape that matches
 * consumes its characters. A character that fits no shape, or a malformed number, escape or
 * unclosed construct, stops lexing with a VoltException that carries a line. Token.is lets the
 * parser match tokens, and Token.toString phrases a token for its error messages.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Source text to tokens for the {@link Parser}. Comments run from {@code //} or {@code #} to the
 * end of the line, or between {@code /*} and {@code *}{@code /}. Every token keeps its line, since
 * the parser is newline-sensitive for calls and indexes. The list always ends in one EOF token.
 */
final class Lexer {

    enum Kind { NUMBER, STRING, IDENT, KEYWORD, SYMBOL, EOF }

    /** One token: its kind, its text (a string's text is unescaped), its value if a number. */
    record Token(Kind kind, String text, double number, int line) {

        /** True for the keyword or symbol spelled {@code s}; names and strings never match. */
        boolean is(String s) {
            // The kind check stops a STRING token whose text is "if" from matching the keyword if.
            return (kind == Kind.KEYWORD || kind == Kind.SYMBOL) && text.equals(s);
        }

        @Override
        public String toString() {
            // Each phrase is meant to sit inside an error sentence; IDENT, KEYWORD and SYMBOL
            // tokens are all shown in single quotes.
            return switch (kind) {
                case EOF -> "the end of the program";
                case STRING -> "text \"" + text + "\"";
                case NUMBER -> "the number " + text;
                default -> "'" + text + "'";
            };
        }
    }

    /**
     * Any word in this set becomes a KEYWORD rather than an IDENT, so it cannot serve as a name;
     * this includes true, false, null and the word operators.
     */
    static final Set<String> KEYWORDS = Set.of("let", "fn", "if", "else", "while", "for", "in",
            "return", "break", "continue", "try", "catch", "throw", "true", "false", "null",
            "and", "or", "not");

    /** Two-character symbols, matched before the one-character ones. */
    private static final List<String> PAIRS = List.of("==", "!=", "<=", ">=", "&&", "||",
            "+=", "-=", "*=", "/=", "%=");
    /**
     * Checked only after PAIRS fails, so "<=" lexes as one token and a lone "<" as one single.
     */
    private static final String SINGLES = "+-*/%<>=!()[]{},.:;";

    private Lexer() {}

    static List<Token> tokenize(String source) {
        List<Token> out = new ArrayList<>();
        int i = 0, line = 1, n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            // Handled before isWhitespace, which also accepts '\n', so that newlines still advance
            // the line count.
            if (c == '\n') { line++; i++; continue; }
            if (Character.isWhitespace(c)) { i++; continue; }
            // The '\n' that ends the comment is left in place for the next pass, which counts it.
            if (c == '#' || (c == '/' && i + 1 < n && source.charAt(i + 1) == '/')) {
                while (i < n && source.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                int startLine = line;
                i += 2;
                while (i < n && !(source.charAt(i) == '*' && i + 1 < n && source.charAt(i + 1) == '/')) {
                    if (source.charAt(i) == '\n') line++;
                    i++;
                }
                // The error names the line where the comment opened, not the end of the input.
                if (i >= n) throw new VoltException("a /* comment was never closed", startLine);
                i += 2;
                continue;
            }
            if (Character.isDigit(c)) {
                int start = i;
                double value;
                // Underscores may separate hex digits and are dropped before parsing.
                if (c == '0' && i + 1 < n && (source.charAt(i + 1) == 'x' || source.charAt(i + 1) == 'X')) {
                    i += 2;
                    int digits = i;
                    while (i < n && (Character.digit(source.charAt(i), 16) >= 0 || source.charAt(i) == '_')) i++;
                    String hex = source.substring(digits, i).replace("_", "");
                    if (hex.isEmpty()) throw new VoltException("a hex number needs digits after 0x", line);
                    // Only the last sixteen hex digits are kept, read as unsigned, so
                    // 0xFFFFFFFFFFFFFFFF becomes about 1.8e19 rather than -1.
                    value = (double) Long.parseUnsignedLong(hex.length() > 16 ? hex.substring(hex.length() - 16) : hex, 16);
                } else {
                    while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                    // A '.' continues the number only when a digit follows, so 1.len stays a field.
                    if (i + 1 < n && source.charAt(i) == '.' && Character.isDigit(source.charAt(i + 1))) {
                        i++;
                        while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                    }
                    if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
                        int mark = i++;
                        if (i < n && (source.charAt(i) == '+' || source.charAt(i) == '-')) i++;
                        if (i < n && Character.isDigit(source.charAt(i))) {
                            while (i < n && Character.isDigit(source.charAt(i))) i++;
                        } else {
                            i = mark; // not an exponent after all: "2e" is 2 then the name e
                        }
                    }
                    // Underscores are stripped first, so "1_000.5" parses as 1000.5.
                    value = Double.parseDouble(source.substring(start, i).replace("_", ""));
                }
                // A letter or underscore straight after a number is an error; for "12ab" the
                // message shows '12a', the number plus one character.
                if (i < n && (Character.isLetter(source.charAt(i)) || source.charAt(i) == '_'))
                    throw new VoltException("malformed number '" + source.substring(start, i + 1) + "'", line);
                out.add(new Token(Kind.NUMBER, source.substring(start, i), value, line));
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_')) i++;
                String word = source.substring(start, i);
                // The keyword check runs only after the whole word is read, so "iffy" stays an
                // IDENT.
                out.add(new Token(KEYWORDS.contains(word) ? Kind.KEYWORD : Kind.IDENT, word, 0, line));
                continue;
            }
            if (c == '"' || c == '\'') {
                // The token takes its opening line, because the text may run over several lines.
                int startLine = line;
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) throw new VoltException("text was never closed (missing " + c + ")", startLine);
                    char d = source.charAt(i++);
                    if (d == c) break;
                    if (d == '\n') line++;
                    if (d != '\\') { text.append(d); continue; }
                    if (i >= n) throw new VoltException("text was never closed (missing " + c + ")", startLine);
                    char e = source.charAt(i++);
                    switch (e) {
                        case 'n' -> text.append('\n');
                        case 't' -> text.append('\t');
                        case 'r' -> text.append('\r');
                        case '0' -> text.append('\0');
                        case '\\', '"', '\'' -> text.append(e);
                        // The escaped newline adds nothing to the text; it only advances the line
                        // count.
                        case '\n' -> line++; // a backslash at the end of a line joins the lines
                        case 'u' -> {
                            if (i + 4 > n) throw new VoltException("\\u needs four hex digits", line);
                            try {
                                text.append((char) Integer.parseInt(source.substring(i, i + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw new VoltException("\\u needs four hex digits", line);
                            }
                            i += 4;
                        }
                        default -> throw new VoltException("unknown escape \\" + e + " in text", line);
                    }
                }
                out.add(new Token(Kind.STRING, text.toString(), 0, startLine));
                continue;
            }
            // The i + 1 < n guard keeps substring in bounds at the last character.
            if (i + 1 < n && PAIRS.contains(source.substring(i, i + 2))) {
                out.add(new Token(Kind.SYMBOL, source.substring(i, i + 2), 0, line));
                i += 2;
                continue;
            }
            if (SINGLES.indexOf(c) >= 0) {
                out.add(new Token(Kind.SYMBOL, String.valueOf(c), 0, line));
                i++;
                continue;
            }
            throw new VoltException("unexpected character '" + c + "'", line);
        }
        // EOF carries the final line count, so an error at the end of the input points at the last
        // line.
        out.add(new Token(Kind.EOF, "", 0, line));
        return out;
    }
}
