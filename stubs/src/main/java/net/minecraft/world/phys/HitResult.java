// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what this project calls.
package net.minecraft.world.phys;

public class HitResult {
}
