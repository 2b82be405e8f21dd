// Stand-in for NeoForge's net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class BlockEntityTypeAddBlocksEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public void modify(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.world.level.block.Block... blocks) { for (net.minecraft.world.level.block.Block b : blocks) type.addValidBlock(b); }
}
