// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: only what this project calls.
package net.minecraft.world.level.chunk;

/** A chunk still being generated. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(net.minecraft.world.level.ChunkPos pos, int minY, int height) {
        super(pos, minY, height);
    }
}
