// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementFilter: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

/** A placement step that keeps or drops each position. */
public interface PlacementFilter extends PlacementModifier {
    boolean shouldPlace(PlacementContext context, net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos);
}
