// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

public class ConcentricRingsStructurePlacement {
}
