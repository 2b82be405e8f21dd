// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleCategory: only what this project calls.
package net.minecraft.world.level.gamerules;

public enum GameRuleCategory {
    PLAYER, MOBS, CHAT, UPDATES
}
