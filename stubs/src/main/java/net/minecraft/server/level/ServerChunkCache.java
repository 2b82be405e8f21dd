// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what this project calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A server level's chunk source: its generator and the tickets that keep chunks loaded. */
public class ServerChunkCache {
    /** Notes that the holder's chunk may now go out to players. */
    public void onChunkReadyToSend(ChunkHolder holder) { }
    /** The stand-in world keeps every chunk it has blocks in loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }
    /** Chunks loaded through {@code getChunk(x, z, true)}, by packed position; those in a player's view are loaded too. */
    private final Map<Long, net.minecraft.world.level.chunk.LevelChunk> loaded = new HashMap<>();
    /** How many chunks around a player's own stay loaded: the host's default view distance. */
    static final int VIEW_DISTANCE = 10;
    /** The chunk if it is loaded (or, with {@code load}, after loading it), else null; a chunk of the level, reading its blocks. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.pack(x, z);
        return load ? loaded.computeIfAbsent(key, k -> level.getChunk(x, z)) : getChunkNow(x, z);
    }
    /** The chunk if it is loaded now (by {@code getChunk(x, z, true)} or a player of the level in view of it), never loading one. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int chunkX, int chunkZ) {
        net.minecraft.world.level.chunk.LevelChunk chunk = loaded.get(ChunkPos.pack(chunkX, chunkZ));
        return chunk != null || level.players().stream().noneMatch(p -> Math.max(Math.abs(p.chunkPosition().x() - chunkX),
                Math.abs(p.chunkPosition().z() - chunkZ)) <= VIEW_DISTANCE) ? chunk : level.getChunk(chunkX, chunkZ);
    }
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    /** Tickets by type, chunk and radius, counted. */
    private final Map<String, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** Holds a ticket and answers once its chunks are loaded; the stand-in loads none, so at once. */
    public java.util.concurrent.CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /**
     * Saves nothing in this stub; vanilla writes changed chunks to disk.
     */
    public void save(boolean flush) {
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.merge(key(type, pos, radius), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(key(type, pos, radius), (k, n) -> n <= 1 ? null : n - 1);
    }

    /** One tick of the chunk source; the stand-in has no chunks to tick. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {}

    /** A line about the chunk's loading state: the tickets held at it. */
    public String getChunkDebugData(net.minecraft.world.level.ChunkPos pos) {
        return "tickets " + ticketCount();
    }

    /** How many tickets are held; the stand-in loads no chunk for them. */
    public int ticketCount() {
        return tickets.values().stream().mapToInt(Integer::intValue).sum();
    }

    /** Loaded chunks: those {@code getChunk(x, z, true)} loaded and those in view of the level's players. */
    public int getLoadedChunksCount() {
        java.util.Set<Long> chunks = new java.util.HashSet<>(loaded.keySet());
        for (ServerPlayer p : level.players()) for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) chunks.add(ChunkPos.pack(p.chunkPosition().x() + dx, p.chunkPosition().z() + dz));
        return chunks.size();
    }

    public void deactivateTicketsOnClosing() {
    }

    private static String key(TicketType type, ChunkPos pos, int radius) {
        return System.identityHashCode(type) + "@" + pos.x() + "," + pos.z() + "/" + radius;
    }
}
