// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what this project calls.
package net.minecraft.world.level.biome;

public enum Climate {
    ;
}
