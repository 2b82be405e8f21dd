// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: only what this project calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
