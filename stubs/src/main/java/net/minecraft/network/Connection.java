// Stand-in for Minecraft's net.minecraft.network.Connection: only what this project calls.
package net.minecraft.network;

import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.PacketFlow;

/** A network connection; a netty handler, so a test can seat it in an embedded channel. */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;

    /**
     * Unlike Minecraft's Connection, this one does nothing with packets.
     */
    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }
}
