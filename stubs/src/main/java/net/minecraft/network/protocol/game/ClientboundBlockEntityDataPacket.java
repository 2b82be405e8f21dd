// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.level.block.entity.BlockEntityType<?> type;
    private final net.minecraft.nbt.CompoundTag tag;

    public ClientboundBlockEntityDataPacket(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public ClientboundBlockEntityDataPacket() {
        this(net.minecraft.core.BlockPos.ZERO, null, new net.minecraft.nbt.CompoundTag());
    }

    public net.minecraft.core.BlockPos getPos() { return pos; }
    public net.minecraft.world.level.block.entity.BlockEntityType<?> getType() { return type; }
    public net.minecraft.nbt.CompoundTag getTag() { return tag; }

    /**
     * This stub ignores the block entity, giving position zero, a null type and an empty tag,
     * unlike Minecraft, which takes all three from it.
     */
    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity blockEntity) { return new ClientboundBlockEntityDataPacket(); }
}
