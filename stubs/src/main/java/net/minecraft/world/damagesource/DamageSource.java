// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: only what this project calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
