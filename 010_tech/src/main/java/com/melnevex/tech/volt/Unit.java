package com.melnevex.tech.volt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A compiled translation unit: the root {@link Proto} plus every prototype reachable through its constants,
 * together with the source it was compiled from.
 *
 * The source hash folds the source, the ISA version and the REPL flag.
 */
public final class Unit {

    final String chunk;
    final String source;
    final boolean repl;
    final List<Proto> protos = new ArrayList<>();
    private byte[] hash;

    private Unit(String chunk, String source, boolean repl) {
        this.chunk = chunk;
        this.source = source;
        this.repl = repl;
    }

    static Unit of(Proto root, String source, String chunk, boolean repl) {
        Unit u = new Unit(chunk, source, repl);
        u.add(root);
        return u;
    }

    private void add(Proto p) {
        // Each prototype records its unit and its position in protos, a depth-first preorder from
        // the root.
        p.unit = this;
        p.index = protos.size();
        protos.add(p);
        // Nested prototypes are found only as constants, and each occurrence is added again, so
        // one shared in two places appears twice.
        for (Object k : p.constants) {
            if (k instanceof Proto inner) {
                add(inner);
            }
        }
    }

    public String chunk() {
        return chunk;
    }

    public String source() {
        return source;
    }

    public boolean repl() {
        return repl;
    }

    /** SHA-256 over the ISA tag, the REPL flag and the source: the blob's binding to its text. */
    public byte[] hash() {
        // The digest is computed lazily and cached; callers get a copy so they cannot alter the
        // cached bytes.
        if (hash == null) {
            hash = hash(source, repl);
        }
        return hash.clone();
    }

    public static byte[] hash(String source, boolean repl) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // The tag line differs for REPL code, so the same text compiled both ways hashes
            // differently.
            d.update(("volt-isa-1" + (repl ? "-repl\n" : "\n")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Source folded as UTF-16LE code units, without re-encoding.
            byte[] chars = new byte[source.length() * 2];
            for (int i = 0; i < source.length(); i++) {
                // Each char is written low byte first; "A" becomes the bytes 0x41, 0x00, and
                // surrogate pairs are hashed as their two code units.
                chars[2 * i] = (byte) source.charAt(i);
                chars[2 * i + 1] = (byte) (source.charAt(i) >> 8);
            }
            d.update(chars);
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // the JCA always has SHA-256
        }
    }

}
