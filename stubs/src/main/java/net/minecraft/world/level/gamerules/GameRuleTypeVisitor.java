// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleTypeVisitor: only what this project calls.
package net.minecraft.world.level.gamerules;

public class GameRuleTypeVisitor {
}
