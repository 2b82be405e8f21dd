// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkDependencies: only what this project calls.
package net.minecraft.world.level.chunk.status;

/** The status each neighbour at a given distance must have reached. */
public final class ChunkDependencies {
    private final java.util.List<ChunkStatus> byDistance;

    public ChunkDependencies(java.util.List<ChunkStatus> byDistance) { this.byDistance = java.util.List.copyOf(byDistance); }
    public int size() { return byDistance.size(); }
    public ChunkStatus get(int distance) { return byDistance.get(distance); }
}
