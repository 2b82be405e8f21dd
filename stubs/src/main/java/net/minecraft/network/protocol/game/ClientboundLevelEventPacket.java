// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelEventPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** A level event (a sound and effect by number) at a block, possibly heard everywhere. */
public class ClientboundLevelEventPacket implements Packet<ClientGamePacketListener> {
    private final int type;
    private final BlockPos pos;
    private final int data;
    private final boolean globalEvent;

    public ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) {
        this.type = type;
        this.pos = pos;
        this.data = data;
        this.globalEvent = globalEvent;
    }

    public int getType() { return type; }
    public BlockPos getPos() { return pos; }
    public int getData() { return data; }
    public boolean isGlobalEvent() { return globalEvent; }
}
