// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
