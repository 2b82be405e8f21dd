// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BarrelBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity {
}
