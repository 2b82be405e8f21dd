// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: only what this project calls.
package net.minecraft.world.entity;

/** Effects a block applies to an entity standing in it. */
public interface InsideBlockEffectApplier {
}
