/*
 * Carries a desktop screen update from server to client for the menu whose container id it names.
 * DesktopViewers builds the bytes with DesktopSync.encode and sends one payload to each watching
 * player. The codec writes the id as a VarInt, then the byte array.
 */
package com.melnevex.tech.computer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A {@link com.melnevex.tech.computer.kernel.DesktopSync} update pushed to menus watching a computer's screen. */
public record ComputerSyncPayload(int containerId, byte[] data) implements CustomPacketPayload {
    public static final Type<ComputerSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "computer_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ComputerSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ComputerSyncPayload::containerId,
            ByteBufCodecs.byteArray(1024 * 1024), ComputerSyncPayload::data,
            ComputerSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
