// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ConsumeEffect: only what this project calls.
package net.minecraft.world.item.consume_effects;

public class ConsumeEffect {
}
