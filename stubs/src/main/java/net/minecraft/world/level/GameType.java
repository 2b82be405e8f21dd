// Stand-in for Minecraft's net.minecraft.world.level.GameType: only what this project calls.
package net.minecraft.world.level;

/**
 * Has no ADVENTURE, unlike Minecraft's GameType.
 */
public enum GameType {
    SURVIVAL, CREATIVE, SPECTATOR
}
