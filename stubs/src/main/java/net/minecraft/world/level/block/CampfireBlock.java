// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: only what this project calls.
package net.minecraft.world.level.block;

public class CampfireBlock {
}
