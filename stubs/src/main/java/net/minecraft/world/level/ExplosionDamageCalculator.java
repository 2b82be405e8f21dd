// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: only what this project calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
