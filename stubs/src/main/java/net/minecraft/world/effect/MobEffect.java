// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what this project calls.
package net.minecraft.world.effect;

public class MobEffect {
}
