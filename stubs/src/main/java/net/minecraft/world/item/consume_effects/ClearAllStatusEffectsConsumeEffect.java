// Stand-in for Minecraft's net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect: only what this project calls.
package net.minecraft.world.item.consume_effects;

/** Clears every effect, as milk does. */
public record ClearAllStatusEffectsConsumeEffect() implements ConsumeEffect {
    public static final ClearAllStatusEffectsConsumeEffect INSTANCE = new ClearAllStatusEffectsConsumeEffect();
}
