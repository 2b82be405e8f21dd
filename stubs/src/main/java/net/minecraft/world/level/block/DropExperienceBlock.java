// Stand-in for Minecraft's net.minecraft.world.level.block.DropExperienceBlock: only what this project calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock {
}
