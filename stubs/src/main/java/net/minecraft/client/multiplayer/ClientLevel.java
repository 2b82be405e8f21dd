// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level as this client sees it. */
public class ClientLevel extends Level {
    /** What the client knows of the level's settings. */
    public static class ClientLevelData implements net.minecraft.world.level.storage.LevelData {
        private final net.minecraft.world.Difficulty difficulty;
        private final boolean hardcore;
        private final boolean flat;
        public ClientLevelData(net.minecraft.world.Difficulty difficulty, boolean hardcore, boolean flat) { this.difficulty = difficulty; this.hardcore = hardcore; this.flat = flat; }
        @Override public boolean isHardcore() { return hardcore; }
    }
    public net.minecraft.client.renderer.extract.LevelExtractor levelExtractor;
    private final java.util.ArrayDeque<Runnable> lightUpdates = new java.util.ArrayDeque<>();
    /**
     * Keeps only the dimension and extractor; the other arguments are ignored here.
     */
    public ClientLevel(ClientPacketListener connection, ClientLevelData data, ResourceKey<Level> dimension,
            net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> type, int chunkRadius, int simulationDistance,
            net.minecraft.client.renderer.extract.LevelExtractor extractor, boolean debug, long seed, int seaLevel) {
        super(dimension, true);
        this.levelExtractor = extractor;
    }
    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) { }
    public void doAnimateTick(int x, int y, int z, int radius, net.minecraft.util.RandomSource random, net.minecraft.world.level.block.Block marker, net.minecraft.core.BlockPos.MutableBlockPos pos) { }
    /** The End's sky flash; null outside the End, as in the stand-in's levels. */
    public net.minecraft.client.renderer.EndFlashState endFlashState() { return null; }
    public void queueLightUpdate(Runnable update) { lightUpdates.add(update); }
    public void pollLightUpdates() { Runnable r; while ((r = lightUpdates.poll()) != null) r.run(); }
    public void setTimeFromServer(long gameTime) { this.gameTime = gameTime; }
    public void setSectionDirtyWithNeighbors(int x, int y, int z) { setSectionRangeDirty(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1); }
    public void tickEntities() { for (net.minecraft.world.entity.Entity e : java.util.List.copyOf(entities)) e.tick(); }
    /**
     * Ticks nothing here; the game ticks the level's block entities.
     */
    public void tickBlockEntities() { }
    public void updateSkyBrightness() { }
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) { }
    public void unload(net.minecraft.world.level.chunk.LevelChunk chunk) { }
    /** Entities drawn this frame: every entity the client level holds. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() { return java.util.List.copyOf(entities); }
    /** Adds an entity the server told of (or the client made). */
    public void addEntity(net.minecraft.world.entity.Entity entity) { entities.add(entity); }
    public void removeEntity(int id, net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Only drops it from the list; the game also marks the entity removed with the reason.
        entities.removeIf(e -> e.getId() == id);
    }
    /** Marks the sections in the range for re-meshing; the stand-in client meshes nothing, so nothing is kept. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
    /** Plays a sound that follows an entity; the stand-in has no sound engine, so nothing is played. */
    public void playSeededSound(net.minecraft.world.entity.player.Player except, net.minecraft.world.entity.Entity entity,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, long seed) {
    }

    /** Plays a sound at a point; the stand-in has no sound engine, so nothing is played. */
    public void playSeededSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, long seed) {
    }
    /** Sounds need an audio device; the stand-in client has none. */
    public void playLocalSound(net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                               float volume, float pitch, boolean distanceDelay) { }
    public ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientChunkCache getChunkSource() { return chunkSource; }
    protected ClientLevel() {
        super(Level.OVERWORLD, true);
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
