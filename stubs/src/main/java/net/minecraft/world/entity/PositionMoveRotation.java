// Stand-in for Minecraft's net.minecraft.world.entity.PositionMoveRotation: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** A position, a motion and a rotation, as a teleport carries them. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
