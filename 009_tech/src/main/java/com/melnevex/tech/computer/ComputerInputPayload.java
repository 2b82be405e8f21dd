/*
 * Carries raw input bytes from a client's computer menu to the server, tagged with that menu's
 * container id. The codec writes the id as a VarInt and then the byte array.
 */
package com.melnevex.tech.computer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Input bytes sent from a client's open computer menu to the server. */
public record ComputerInputPayload(int containerId, byte[] data) implements CustomPacketPayload {
    public static final Type<ComputerInputPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "computer_input"));

    /**
     * Decoding rejects any array longer than 4096 bytes, so one packet holds at most that much
     * input.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerInputPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ComputerInputPayload::containerId,
            ByteBufCodecs.byteArray(4096), ComputerInputPayload::data,
            ComputerInputPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
