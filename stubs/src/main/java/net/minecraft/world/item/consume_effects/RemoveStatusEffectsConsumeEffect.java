// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect: only what this project calls.
package net.minecraft.world.item.consume_effects;

/** Removes the listed effects. */
public record RemoveStatusEffectsConsumeEffect(java.util.List<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> effects) implements ConsumeEffect {
}
