// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStep: only what this project calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStep {
    private final ChunkDependencies directDependencies = new ChunkDependencies(java.util.List.of());
    public ChunkDependencies directDependencies() { return directDependencies; }
}
