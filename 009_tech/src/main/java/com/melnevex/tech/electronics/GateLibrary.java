/*
 * Keeps a player's saved gate definitions as one newline-joined string attached to the player.
 * read fetches that attachment and decode parses it into at most LIMIT definitions. save reads the
 * current list, skips duplicates, appends the new gate, then re-encodes and writes back only if
 * the result fits MAX_ENCODED_LENGTH.
 */
package com.melnevex.tech.electronics;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.attachment.IAttachmentHolder;

public final class GateLibrary {
    public static final int LIMIT = 16;
    public static final int MAX_ENCODED_LENGTH = 262144;

    public static List<GateDefinition> read(final IAttachmentHolder player) {
        return decode(player.getData(ElectronicsContent.GATE_LIBRARY.get()));
    }

    public static List<GateDefinition> decode(final String encoded) {
        final var result = new ArrayList<GateDefinition>();
        // An oversized string yields an empty list rather than a partial one.
        if (encoded.length() > MAX_ENCODED_LENGTH) return List.of();
        for (final String line : encoded.split("\n")) {
            // Blank lines are skipped, and once LIMIT definitions are collected every later line
            // is ignored.
            if (line.isEmpty() || result.size() == LIMIT) continue;
            try {
                result.add(GateDefinition.decode(line));
            } catch (final IllegalArgumentException ignored) {
                // Damaged library records are skipped.
            }
        }
        return List.copyOf(result);
    }

    public static String encode(final List<GateDefinition> gates) {
        return String.join("\n", gates.stream().map(GateDefinition::encode).toList());
    }

    public static boolean save(final IAttachmentHolder player, final GateDefinition gate) {
        final var gates = new ArrayList<>(read(player));
        // A gate matching a saved one on input count, truth table and topology counts as saved,
        // and nothing is written.
        if (gates.stream().anyMatch(saved -> saved.inputCount() == gate.inputCount()
                && saved.truthTable() == gate.truthTable()
                && saved.design().topologyEquals(gate.design()))) return true;
        if (gates.size() >= LIMIT) return false;
        gates.add(gate);
        final String encoded = encode(gates);
        // The size is checked after encoding, so a gate that would push the string past the cap is
        // rejected and the stored library stays unchanged.
        if (encoded.length() > MAX_ENCODED_LENGTH) return false;
        player.setData(ElectronicsContent.GATE_LIBRARY.get(), encoded);
        return true;
    }

    private GateLibrary() {}
}
