// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what this project calls.
package net.minecraft.network.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** The network codecs of plain values and the operations that build codecs of lists, maps and optionals. */
public interface ByteBufCodecs {
    /**
     * This stub sends the tag as text through toString and parse, unlike Minecraft, which writes
     * it as binary NBT.
     */
    StreamCodec<ByteBuf, net.minecraft.nbt.CompoundTag> COMPOUND_TAG =
            stringUtf8(Integer.MAX_VALUE).map(net.minecraft.nbt.CompoundTag::parse, net.minecraft.nbt.CompoundTag::toString);
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    StreamCodec<ByteBuf, long[]> LONG_ARRAY = StreamCodec.of((buf, values) -> {
        FriendlyByteBuf.writeVarInt(buf, values.length);
        for (long v : values) buf.writeLong(v);
    }, buf -> {
        int size = readCount(buf, buf.readableBytes() / 8);
        long[] values = new long[size];
        for (int i = 0; i < size; i++) values[i] = buf.readLong();
        return values;
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength),
                buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readCount(buf, maxSize);
            if (size > buf.readableBytes()) throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than the " + buf.readableBytes() + " bytes left");
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** A count prefix, refused when above {@code max}. */
    private static int readCount(ByteBuf buf, int max) {
        // Too large a count throws IllegalArgumentException in this stub, where Minecraft throws a
        // DecoderException.
        int count = FriendlyByteBuf.readVarInt(buf);
        if (count < 0 || count > max) throw new IllegalArgumentException(count + " elements exceeds the allowed " + max);
        return count;
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> FriendlyByteBuf.writeVarInt(buf, toId.applyAsInt(v)),
                buf -> byId.apply(FriendlyByteBuf.readVarInt(buf)));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new IllegalArgumentException(values.size() + " elements exceeds the allowed " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, values.size());
            for (V v : values) element.encode(buf, v);
        }, buf -> {
            int size = readCount(buf, maxSize);
            List<V> values = new ArrayList<>(Math.min(size, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int maxSize) {
        return StreamCodec.of((buf, map) -> {
            if (map.size() > maxSize) throw new IllegalArgumentException(map.size() + " entries exceeds the allowed " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, map.size());
            map.forEach((k, v) -> {
                keys.encode(buf, k);
                values.encode(buf, v);
            });
        }, buf -> {
            int size = readCount(buf, maxSize);
            M map = factory.apply(Math.min(size, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < size; i++) {
                K k = keys.decode(buf);
                map.put(k, values.decode(buf));
            }
            return map;
        });
    }

    /** Sends a value through its data codec, written as JSON text. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // This stub writes the value as JSON text in a string, unlike Minecraft, which encodes it
        // through NbtOps and sends it as an NBT tag.
        return StreamCodec.of((buf, value) -> {
            JsonElement json = codec.encodeStart(JsonOps.INSTANCE, value)
                    .getOrThrow(e -> new IllegalArgumentException("Failed to encode: " + e + " " + value));
            FriendlyByteBuf.writeUtf(buf, json.toString(), Integer.MAX_VALUE / 4);
        }, buf -> {
            JsonElement json = JsonParser.parseString(FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4));
            return codec.parse(JsonOps.INSTANCE, json).getOrThrow(e -> new IllegalArgumentException("Failed to decode: " + e + " " + json));
        });
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // This stub ignores the buffer's registries and reuses the plain JSON codec, unlike
        // Minecraft, which encodes with registry-aware ops taken from the buffer.
        return ByteBufCodecs.<T>fromCodec(codec).cast();
    }
}
