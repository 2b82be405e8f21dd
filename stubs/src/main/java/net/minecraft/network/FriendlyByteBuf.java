// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** A netty buffer with Minecraft's variable-length numbers, strings and positions. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** Reads an int written 7 bits a byte, low bits first, the high bit marking more bytes. */
    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buf.writeByte((int) value);
    }

    /** A string as a VarInt byte count then UTF-8; refused beyond {@code maxLength} chars. */
    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        long maxBytes = (long) maxLength * 3;
        // Too-long strings and short buffers throw IllegalArgumentException here and in
        // readByteArray, where the game throws netty's DecoderException (EncoderException when
        // writing).
        if (bytes < 0 || bytes > maxBytes) throw new IllegalArgumentException("The received encoded string buffer length is " + bytes + ", more than " + maxBytes);
        if (bytes > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + bytes + ", but got " + buf.readableBytes());
        String text = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public static void writeUtf(ByteBuf buf, CharSequence text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(this, value); return this; }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeVarLong(long value) { writeVarLong(this, value); return this; }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }
    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) { writeUtf(this, text, maxLength); return this; }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }

    public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public byte[] readByteArray(int maxSize) {
        int size = readVarInt();
        if (size < 0 || size > maxSize) throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        byte[] bytes = new byte[size];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
}
