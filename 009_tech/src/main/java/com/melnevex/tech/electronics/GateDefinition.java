/*
 * Describes a reusable one- or two-input logic gate as a board design plus a truth table,
 * validated when built. The table is a bitmask whose bit number is the input row, so output looks
 * up single bits and label names the standard tables. encode and decode turn it into a four-field
 * text form: version, input count, table and the design's own encoding in Base64url.
 */
package com.melnevex.tech.electronics;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

public record GateDefinition(BoardDesign design, int inputCount, int truthTable) {
    private static final int MAX_ENCODED_LENGTH = 65536;

    /**
     * Rejects designs that hold gates themselves, so gates never nest. It also rejects tables with
     * bits beyond the rows: one input allows mask 3, two inputs allow mask 15.
     */
    public GateDefinition {
        Objects.requireNonNull(design, "design");
        if (!design.gates().isEmpty()) {
            throw new IllegalArgumentException("Gate definitions cannot contain nested gates");
        }
        if (inputCount < 1 || inputCount > 2) {
            throw new IllegalArgumentException("Gate input count must be 1 or 2");
        }
        var mask = (1 << (1 << inputCount)) - 1;
        if ((truthTable & ~mask) != 0) {
            throw new IllegalArgumentException("Truth table exceeds input count");
        }
        // Constant tables fail here too. For two inputs, table 10 (output equals A) is rejected
        // because B never changes the result.
        if (!usesInput(truthTable, inputCount, 0) || inputCount == 2 && !usesInput(truthTable, inputCount, 1)) {
            throw new IllegalArgumentException("Every declared gate input must affect its output");
        }
    }

    public boolean output(boolean inputA, boolean inputB) {
        // Row index is A in bit 0 and B in bit 1, with B ignored for one-input gates. AND, table
        // 8, is true only at row 3.
        var row = (inputA ? 1 : 0) | (inputCount == 2 && inputB ? 2 : 0);
        return (truthTable & (1 << row)) != 0;
    }

    public String label() {
        var label = labelOf(inputCount, truthTable);
        return label == null ? "CUSTOM" : label;
    }

    public Map<BoardComponent, Integer> materialCounts() {
        return design.materialCounts();
    }

    public String encode() {
        // Base64url output contains no |, so the four fields split cleanly in decode.
        var raw = Base64.getUrlEncoder().withoutPadding().encodeToString(design.encode().getBytes(StandardCharsets.UTF_8));
        var encoded = "g2|" + inputCount + "|" + truthTable + "|" + raw;
        // Same limit decode enforces, so any string encode returns also passes decode's size
        // check.
        if (encoded.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("Gate data exceeds packet limit");
        }
        return encoded;
    }

    public static GateDefinition decode(String encoded) {
        if (encoded == null || encoded.length() > MAX_ENCODED_LENGTH) {
            throw new IllegalArgumentException("Gate data exceeds packet limit");
        }
        // Limit -1 keeps trailing empty fields, so the field count is exact.
        var fields = encoded.split("\\|", -1);
        // Both g1 and g2 tags are read with the same four-field layout.
        if (fields.length != 4 || !fields[0].equals("g1") && !fields[0].equals("g2")) {
            throw new IllegalArgumentException("Unsupported gate version");
        }
        try {
            var raw = new String(Base64.getUrlDecoder().decode(fields[3]), StandardCharsets.UTF_8);
            return new GateDefinition(BoardDesign.decode(raw), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Malformed gate data: " + error.getMessage(), error);
        }
    }

    // True if flipping the given input changes the output for at least one row
    private static boolean usesInput(int table, int count, int input) {
        // Each row with the input's bit clear is paired with its partner. For XOR, table 6, rows 0
        // and 1 differ, so input 0 counts.
        var rows = 1 << count;
        var bit = 1 << input;
        for (var row = 0; row < rows; row++) {
            if ((row & bit) == 0 && ((table >>> row) & 1) != ((table >>> (row | bit)) & 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the standard tables get names. Any other valid two-input table, such as 2 (A and not
     * B), gets no name, and label shows it as CUSTOM.
     */
    private static String labelOf(int inputs, int table) {
        if (inputs == 1) {
            return switch (table) {
                case 1 -> "NOT";
                case 2 -> "BUFFER";
                default -> null;
            };
        }
        if (inputs == 2) {
            return switch (table) {
                case 1 -> "NOR";
                case 6 -> "XOR";
                case 7 -> "NAND";
                case 8 -> "AND";
                case 9 -> "XNOR";
                case 14 -> "OR";
                default -> null;
            };
        }
        return null;
    }
}
