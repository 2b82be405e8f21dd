// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** A {@link FriendlyByteBuf} that also carries the registries and the connection's kind. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess,
            ConnectionType connectionType) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess, connectionType);
    }
}
