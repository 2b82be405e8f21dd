// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: only what this project calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Several blocks of one section changed: their packed positions, in the section. */
public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    /** The section position first, then the changed positions. */
    public static final StreamCodec<FriendlyByteBuf, ClientboundSectionBlocksUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                SectionPos.STREAM_CODEC.encode(buf, packet.section);
                buf.writeVarInt(packet.positions.length);
                for (short position : packet.positions) {
                    buf.writeShort(position);
                }
            },
            buf -> {
                SectionPos section = SectionPos.STREAM_CODEC.decode(buf);
                short[] positions = new short[buf.readVarInt()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = buf.readShort();
                }
                return new ClientboundSectionBlocksUpdatePacket(section, positions);
            });

    private final SectionPos section;
    private final short[] positions;
    private final net.minecraft.world.level.block.state.BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos section, ShortSet changed, LevelChunkSection blocks) {
        this.section = section;
        this.positions = changed.toShortArray();
        this.states = new net.minecraft.world.level.block.state.BlockState[positions.length];
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            states[i] = blocks.getBlockState(p >>> 8 & 15, p & 15, p >>> 4 & 15);
        }
    }

    private ClientboundSectionBlocksUpdatePacket(SectionPos section, short[] positions) {
        this.section = section;
        this.positions = positions;
        this.states = new net.minecraft.world.level.block.state.BlockState[positions.length];
        // Every decoded block comes back as air because this codec writes only positions, unlike
        // Minecraft, whose packet sends each changed block's state with its position so a decoded
        // packet reports the real new states.
        java.util.Arrays.fill(states, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /** Each changed block with its new state. */
    public void runUpdates(java.util.function.BiConsumer<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> update) {
        for (int i = 0; i < positions.length; i++) {
            update.accept(section.relativeToBlockPos(positions[i]), states[i]);
        }
    }
}
