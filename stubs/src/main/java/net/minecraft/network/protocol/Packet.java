// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only what this project calls.
package net.minecraft.network.protocol;

/** A packet of the game protocol, handled by a listener of type {@code T}. */
public interface Packet<T> {
    /** Applies the packet through the listener; the stand-in's packets carry nothing to apply. */
    default void handle(T listener) { }
    /** The packet's kind; the stand-in names it by its class. */
    default PacketType<? extends Packet<T>> type() {
        return new PacketType<>(getClass().getSimpleName());
    }
}
