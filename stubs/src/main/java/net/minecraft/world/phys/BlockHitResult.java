// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: only what this project calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
