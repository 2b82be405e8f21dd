// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload type with its codec and the handler for each direction. */
public class PayloadRegistrar {
    /** A registered payload kind. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTERED = new ConcurrentHashMap<>();

    /**
     * The version is ignored here, unlike NeoForge, which checks it against the other side's.
     */
    public PayloadRegistrar(String version) {
    }

    /** The payload kinds registered so far, by type. */
    public static Map<CustomPacketPayload.Type<?>, Registration<?>> registered() {
        return REGISTERED;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Registration<T> registration(CustomPacketPayload.Type<T> type) {
        return (Registration<T>) REGISTERED.get(type);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar put(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> toClient, IPayloadHandler<T> toServer) {
        REGISTERED.merge(type, new Registration<>(type, codec, toClient, toServer), (old, now) -> merge(old, now));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registration<?> merge(Registration old, Registration now) {
        return new Registration(old.type(), now.codec() != null ? now.codec() : old.codec(),
            now.toClient() != null ? now.toClient() : old.toClient(), now.toServer() != null ? now.toServer() : old.toServer());
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return put(type, codec, handler, null);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return put(type, codec, null, null);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return put(type, codec, null, handler);
    }
}
