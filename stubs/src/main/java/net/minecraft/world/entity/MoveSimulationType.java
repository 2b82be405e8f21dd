// Stand-in for Minecraft's net.minecraft.world.entity.MoveSimulationType: only what this project calls.
package net.minecraft.world.entity;

public class MoveSimulationType {
}
