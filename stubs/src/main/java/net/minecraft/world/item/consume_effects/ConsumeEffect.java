// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ConsumeEffect: only what this project calls.
package net.minecraft.world.item.consume_effects;

/** Something that happens when an item is consumed. */
public interface ConsumeEffect {
}
