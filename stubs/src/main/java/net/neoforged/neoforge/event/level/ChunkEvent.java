// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.world.level.LevelAccessor level;
    private final net.minecraft.world.level.chunk.ChunkAccess chunk;

    protected ChunkEvent(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public net.minecraft.world.level.LevelAccessor getLevel() { return level; }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk() { return chunk; }

    /** A chunk was unloaded from a level. */
    public static class Unload extends ChunkEvent {
        public Unload(net.minecraft.world.level.chunk.LevelChunk chunk) { this(chunk.getLevel(), chunk); }
        public Unload(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.level.chunk.ChunkAccess chunk) {
            super(level, chunk);
        }
    }
    /** A chunk was loaded into a level. */
    public static class Load extends ChunkEvent {
        /**
         * newChunk is ignored here, unlike NeoForge's Load, which keeps it for isNewChunk.
         */
        public Load(net.minecraft.world.level.chunk.LevelChunk chunk, boolean newChunk) { this(chunk.getLevel(), chunk); }
        public Load(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.level.chunk.ChunkAccess chunk) {
            super(level, chunk);
        }
    }
}
