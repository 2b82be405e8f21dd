/*
 * Converts lists of frames to and from a Base64 string of binary data. encode writes a frame
 * count, then for each frame its three addresses, its three ints (port, sender port, hops) and its
 * payload as a tagged value tree. decode reads the same layout back and builds each frame. Depth
 * and size limits on both sides bound what a frame can carry. Malformed input yields the frames
 * that parsed before the fault.
 */
package com.melnevex.tech.computer.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames as Base64 text and back.
 *
 * <p>Values are tagged by type, so lists and maps keep their shape across the round trip.
 */
public final class FrameCodec {

    private FrameCodec() {
    }

    /**
     * One-byte tags that come before each value. The reader switches on them, so both sides must
     * use the same numbers.
     */
    private static final int NULL = 0, TRUE = 1, FALSE = 2, NUMBER = 3, TEXT = 4, LIST = 5, MAP = 6;
    private static final int MAX_DEPTH = 16;

    /**
     * The field order here must match the read order in decode.
     */
    public static String encode(List<Frame> frames) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(frames.size());
            for (Frame f : frames) {
                text(out, f.from());
                text(out, f.fromHw());
                text(out, f.to());
                out.writeInt(f.port());
                out.writeInt(f.fromPort());
                out.writeInt(f.hops());
                value(out, f.data(), 0);
            }
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException unreachable) {
            return "";
        }
    }

    public static List<Frame> decode(String text) {
        List<Frame> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
            int n = in.readInt();
            // At most 64 frames are read whatever count the stream claims. A frame is added only
            // once it is fully read, so a truncated stream or bad Base64 drops the partial frame
            // and keeps the earlier ones.
            for (int i = 0; i < n && i < 64; i++) {
                String from = in.readUTF();
                String fromHw = in.readUTF();
                String to = in.readUTF();
                int port = in.readInt();
                int fromPort = in.readInt();
                int hops = in.readInt();
                out.add(new Frame(from, fromHw, to, port, fromPort, value(in, 0), hops));
            }
        } catch (IOException | IllegalArgumentException broken) {
            // keep what parsed
        }
        return out;
    }

    /**
     * writeUTF allows 65,535 encoded bytes, and one char takes at most 3 bytes. Clipping to 16,000
     * chars keeps each string under 48,000 bytes.
     */
    private static void text(DataOutputStream out, String s) throws IOException {
        // writeUTF caps at 64 KiB: clip rather than leave a half-written stream behind
        out.writeUTF(s == null ? "" : (s.length() > 16000 ? s.substring(0, 16000) : s));
    }

    /**
     * Values nested more than 16 levels deep are written as null.
     */
    private static void value(DataOutputStream out, Object v, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            out.writeByte(NULL);
            return;
        }
        switch (v) {
            case null -> out.writeByte(NULL);
            case Boolean b -> out.writeByte(b ? TRUE : FALSE);
            // Every Number becomes a double, so an Integer 5 comes back as Double 5.0. A long
            // above 2^53 loses precision.
            case Number d -> {
                out.writeByte(NUMBER);
                out.writeLong(Double.doubleToRawLongBits(d.doubleValue()));
            }
            // The length is written as an int and each UTF-16 char as 2 bytes, so this path has no
            // 64 KiB limit.
            case String s -> {
                out.writeByte(TEXT);
                out.writeInt(s.length());
                out.writeChars(s);
            }
            case List<?> l -> {
                out.writeByte(LIST);
                out.writeInt(l.size());
                for (Object o : l) value(out, o, depth + 1);
            }
            case Map<?, ?> m -> {
                out.writeByte(MAP);
                out.writeInt(m.size());
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    value(out, e.getKey(), depth + 1);
                    value(out, e.getValue(), depth + 1);
                }
            }
            default -> out.writeByte(NULL); // unsupported types are written as null
        }
    }

    /**
     * The size limits here bound the allocations a hostile length field can cause. Text is capped
     * at 1,048,576 chars and lists and maps at 65,536 entries. Any violation throws, which ends
     * decoding.
     */
    private static Object value(DataInputStream in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("too deep");
        return switch (in.readByte()) {
            case NULL -> null;
            case TRUE -> true;
            case FALSE -> false;
            case NUMBER -> Double.longBitsToDouble(in.readLong());
            case TEXT -> {
                int n = in.readInt();
                if (n < 0 || n > 1_048_576) throw new IOException("bad text");
                char[] c = new char[n];
                for (int i = 0; i < n; i++) c[i] = in.readChar();
                yield new String(c);
            }
            case LIST -> {
                int n = in.readInt();
                if (n < 0 || n > 65_536) throw new IOException("bad list");
                List<Object> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(value(in, depth + 1));
                yield l;
            }
            case MAP -> {
                int n = in.readInt();
                if (n < 0 || n > 65_536) throw new IOException("bad map");
                // A LinkedHashMap keeps the written entry order. If a key repeats, the later value
                // wins.
                Map<Object, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) m.put(value(in, depth + 1), value(in, depth + 1));
                yield m;
            }
            default -> throw new IOException("bad tag");
        };
    }
}
