// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: only what this project calls.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
}
