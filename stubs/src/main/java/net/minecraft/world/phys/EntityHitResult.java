// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: only what this project calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
