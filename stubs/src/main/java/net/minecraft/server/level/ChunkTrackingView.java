// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView: only what this project calls.
package net.minecraft.server.level;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
    };

    static ChunkTrackingView of(net.minecraft.world.level.ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    /** Whether the view holds chunk {@code (x, z)}. */
    default boolean contains(int x, int z) {
        return false;
    }

    /** A square of chunks around a centre. */
    record Positioned(net.minecraft.world.level.ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z) {
            // Square bound; vanilla's view is round, so corner chunks differ.
            return Math.max(Math.abs(x - center.x()), Math.abs(z - center.z())) <= viewDistance;
        }
    }
}
