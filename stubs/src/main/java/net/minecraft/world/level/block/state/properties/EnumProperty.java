// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
}
