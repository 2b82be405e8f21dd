// Stand-in for Minecraft's net.minecraft.world.level.block.PipeBlock: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Unlike Minecraft's PipeBlock, this class extends no Block, and Map.of gives the map no set
 * iteration order, where Minecraft's map goes through the directions in enum order.
 */
public class PipeBlock {
    /** The connection property of each side. */
    public static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.level.block.state.properties.BooleanProperty> PROPERTY_BY_DIRECTION = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, net.minecraft.world.level.block.state.properties.BlockStateProperties.NORTH,
            net.minecraft.core.Direction.EAST, net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST,
            net.minecraft.core.Direction.SOUTH, net.minecraft.world.level.block.state.properties.BlockStateProperties.SOUTH,
            net.minecraft.core.Direction.WEST, net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST,
            net.minecraft.core.Direction.UP, net.minecraft.world.level.block.state.properties.BlockStateProperties.UP,
            net.minecraft.core.Direction.DOWN, net.minecraft.world.level.block.state.properties.BlockStateProperties.DOWN);
}
