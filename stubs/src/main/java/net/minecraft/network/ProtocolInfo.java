// Stand-in for Minecraft's net.minecraft.network.ProtocolInfo: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * A protocol bound to a connection: the codec of its packets. The stand-in's server and client
 * share one JVM, so a packet travels as a handle to the object itself (recent handles are kept).
 */
public class ProtocolInfo<T> {
    private static final int KEPT = 8192;
    private static final Map<Integer, Packet<?>> SENT = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    @SuppressWarnings("unchecked")
    private final StreamCodec<ByteBuf, Packet<? super T>> codec = StreamCodec.of(
            (buf, packet) -> {
                int id = NEXT.incrementAndGet();
                SENT.put(id, packet);
                // A handle more than 8192 sends old is dropped, so a late decode fails;
                // Minecraft's codec writes the packet's own bytes.
                SENT.remove(id - KEPT);
                FriendlyByteBuf.writeVarInt(buf, id);
            },
            buf -> {
                int id = FriendlyByteBuf.readVarInt(buf);
                Packet<?> packet = SENT.get(id);
                if (packet == null) {
                    throw new IllegalArgumentException("unknown packet handle " + id);
                }
                return (Packet<? super T>) packet;
            });

    public StreamCodec<ByteBuf, Packet<? super T>> codec() {
        return codec;
    }
}
