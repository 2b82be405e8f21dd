// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler: only what this project calls.
package net.minecraft.world.entity;

public interface InterpolationHandler {
}
