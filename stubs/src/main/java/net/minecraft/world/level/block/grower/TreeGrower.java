// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what this project calls.
package net.minecraft.world.level.block.grower;

public class TreeGrower {
}
