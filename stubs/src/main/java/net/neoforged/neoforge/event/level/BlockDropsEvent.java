// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

/**
 * Unlike NeoForge's event, this stub is not cancellable, so handlers cannot stop the drops.
 */
public class BlockDropsEvent extends net.neoforged.bus.api.Event {
    private net.minecraft.world.level.block.entity.BlockEntity blockEntity;
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity() { return blockEntity; }
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.level.block.state.BlockState state;
    private final java.util.List<net.minecraft.world.entity.item.ItemEntity> drops;
    private final net.minecraft.world.entity.Entity breaker;
    public BlockDropsEvent(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, java.util.List<net.minecraft.world.entity.item.ItemEntity> drops, net.minecraft.world.entity.Entity breaker) { this.level = level; this.pos = pos; this.state = state; this.drops = drops; this.breaker = breaker; }
    public BlockDropsEvent(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.entity.BlockEntity blockEntity, java.util.List<net.minecraft.world.entity.item.ItemEntity> drops, net.minecraft.world.entity.Entity breaker) { this(level, pos, state, drops, breaker); this.blockEntity = blockEntity; }
    public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    public net.minecraft.core.BlockPos getPos() { return pos; }
    public net.minecraft.world.level.block.state.BlockState getState() { return state; }
    public java.util.List<net.minecraft.world.entity.item.ItemEntity> getDrops() { return drops; }
    public net.minecraft.world.entity.Entity getBreaker() { return breaker; }
}
