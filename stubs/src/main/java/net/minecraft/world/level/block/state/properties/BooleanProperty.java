// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
