// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: only what this project calls.
package net.minecraft.world.level.pathfinder;

/** A found path: its nodes, counted. */
public class Path {
    private final int nodeCount;

    public Path(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
