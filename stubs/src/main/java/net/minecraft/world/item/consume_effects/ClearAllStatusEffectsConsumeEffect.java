// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect: only what this project calls.
package net.minecraft.world.item.consume_effects;

public class ClearAllStatusEffectsConsumeEffect {
}
