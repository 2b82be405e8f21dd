// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation: only what this project calls.
package net.minecraft.core;

public record PositionAndRotation(net.minecraft.world.phys.Vec3 position, float yRot, float xRot) {
}
