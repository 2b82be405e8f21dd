// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementContext: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacementContext {
}
