// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent extends net.neoforged.bus.api.Event {
    public static class EntityPlaceEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent { private final net.minecraft.world.entity.Entity entity; private final net.minecraft.world.level.block.state.BlockState placed; private final net.minecraft.core.BlockPos pos; public EntityPlaceEvent(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState placed) { this.entity = entity; this.pos = pos; this.placed = placed; } public net.minecraft.world.entity.Entity getEntity() { return entity; } public net.minecraft.world.level.block.state.BlockState getPlacedBlock() { return placed; } }
}
