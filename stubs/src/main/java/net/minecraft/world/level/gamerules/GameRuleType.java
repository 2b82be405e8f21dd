// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleType: only what this project calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleType {
    BOOL, INT
}
