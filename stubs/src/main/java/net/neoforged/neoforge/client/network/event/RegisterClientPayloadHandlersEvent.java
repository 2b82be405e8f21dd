// Stand-in for NeoForge's net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent: only what this project calls.
package net.neoforged.neoforge.client.network.event;

public class RegisterClientPayloadHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private static final java.util.Map<net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?>,
            net.neoforged.neoforge.network.handling.IPayloadHandler<?>> HANDLERS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Registers the client's handler for a payload the server sends. */
    public <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> void register(
            net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T> type,
            net.neoforged.neoforge.network.handling.IPayloadHandler<T> handler) {
        HANDLERS.put(type, handler);
    }

    /** The client handler registered for a payload type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload>
            net.neoforged.neoforge.network.handling.IPayloadHandler<T> handler(
            net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T> type) {
        return (net.neoforged.neoforge.network.handling.IPayloadHandler<T>) HANDLERS.get(type);
    }
}
