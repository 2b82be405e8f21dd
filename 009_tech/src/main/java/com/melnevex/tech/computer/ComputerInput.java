package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The input events a viewer's screen sends to a computer ({@link ComputerInputPayload}), as bytes:
 * one kind byte, then its fields. The client encodes with the static builders; the server decodes
 * with {@link #apply}, which hands the event to the kernel. A damaged event is dropped.
 */
public final class ComputerInput {

    /**
     * These values are the wire format. Client and server must agree on every one. An unknown kind
     * falls to the default branch and does nothing.
     */
    public static final int KEY = 1, TYPE = 2, CLICK = 3, SCROLL = 4, CLOSE = 5, FOCUS = 6, OPEN = 7;

    /** Longest typed text one event carries. */
    public static final int MAX_TEXT = 480;

    private ComputerInput() {}

    /** Decodes one event and applies it to the kernel. */
    public static void apply(Kernel kernel, byte[] event) {
        if (event == null || event.length == 0) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event))) {
            switch (in.readByte()) {
                // Java evaluates arguments left to right, so the fields are read in the order the
                // builders wrote them.
                case KEY -> kernel.key(in.readUTF(), in.readBoolean());
                case TYPE -> {
                    String text = in.readUTF();
                    // The server trims again, because it only ever sees the bytes it receives.
                    kernel.type(text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text);
                }
                // Shorts keep 16 bits, so coordinates wrap: x = 40000 reads back as -25536. The
                // button keeps 8 bits, so values of 128 and up read back negative.
                case CLICK -> kernel.click(in.readShort(), in.readShort(), in.readByte());
                case SCROLL -> kernel.scroll(in.readShort(), in.readShort(), in.readByte());
                case CLOSE -> kernel.closeWindow(in.readInt());
                case FOCUS -> kernel.focus(in.readInt());
                case OPEN -> kernel.open(in.readUTF());
                default -> { }
            }
        } catch (IOException e) {
            // a short or damaged event does nothing
        }
    }

    public static byte[] key(String name, boolean ctrl) {
        return write(out -> { out.writeByte(KEY); out.writeUTF(name); out.writeBoolean(ctrl); });
    }

    public static byte[] type(String text) {
        // At most 3 bytes per char, 480 chars encode to at most 1440 bytes, well under writeUTF's
        // 65535-byte limit.
        return write(out -> { out.writeByte(TYPE); out.writeUTF(text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text); });
    }

    public static byte[] click(int x, int y, int button) {
        return write(out -> { out.writeByte(CLICK); out.writeShort(x); out.writeShort(y); out.writeByte(button); });
    }

    public static byte[] scroll(int x, int y, int delta) {
        return write(out -> { out.writeByte(SCROLL); out.writeShort(x); out.writeShort(y); out.writeByte(delta); });
    }

    public static byte[] close(int window) {
        return write(out -> { out.writeByte(CLOSE); out.writeInt(window); });
    }

    public static byte[] focus(int window) {
        return write(out -> { out.writeByte(FOCUS); out.writeInt(window); });
    }

    /**
     * The path is not trimmed. A path over 65535 encoded bytes makes writeUTF throw, and write
     * rethrows it unchecked.
     */
    public static byte[] open(String path) {
        return write(out -> { out.writeByte(OPEN); out.writeUTF(path); });
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] write(Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        } catch (IOException e) {
            // A byte array stream does no real I/O, so only writeUTF's length check can land here.
            throw new UncheckedIOException(e);
        }
        // Read after the stream is closed, so everything written is in the array.
        return bytes.toByteArray();
    }
}
