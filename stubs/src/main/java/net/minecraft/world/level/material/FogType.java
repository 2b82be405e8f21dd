// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: only what this project calls.
package net.minecraft.world.level.material;

public enum FogType {
    /**
     * Minecraft also has LAVA and POWDER_SNOW fog.
     */
    NONE, WATER
}
