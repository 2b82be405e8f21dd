// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementFilter: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

public interface PlacementFilter {
}
