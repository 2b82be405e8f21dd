// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
