// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
