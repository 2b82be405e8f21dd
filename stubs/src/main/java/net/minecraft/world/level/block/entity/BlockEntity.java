// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
