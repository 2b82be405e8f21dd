// Stand-in for Minecraft's net.minecraft.network.protocol.game.GameProtocols: only what this project calls.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** The play protocol in each direction. */
public class GameProtocols {
    public static final Template<ClientGamePacketListener> CLIENTBOUND_TEMPLATE = new Template<>();

    /** A protocol not yet bound to a connection's registries. */
    public static final class Template<T> {
        public ProtocolInfo<T> bind(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
            // Ignores the decorator; Minecraft's builds its codecs with it.
            return new ProtocolInfo<>();
        }
    }
}
