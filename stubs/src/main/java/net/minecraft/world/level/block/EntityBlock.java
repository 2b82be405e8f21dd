// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: only what this project calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
