// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: only what this project calls.
package net.minecraft.world.level.block;

public class DispenserBlock {
}
