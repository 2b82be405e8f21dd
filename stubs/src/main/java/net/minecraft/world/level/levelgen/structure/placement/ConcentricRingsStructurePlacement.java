// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

/** Structures placed in rings around the origin (strongholds): how far out, how wide and how many. */
public class ConcentricRingsStructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int spread, int count) {
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int count() {
        return count;
    }
}
