// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

/** A step of a placed feature that moves, multiplies or filters the positions it is given. */
public interface PlacementModifier {
    com.mojang.serialization.MapCodec<? extends PlacementModifier> codec();
}
