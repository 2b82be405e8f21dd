// Stand-in for Minecraft's net.minecraft.world.entity.MoveSimulationType: only what this project calls.
package net.minecraft.world.entity;

public enum MoveSimulationType {
    NONE, SERVER, SERVER_AND_CLIENT
}
