// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
    /** The build height comes from the level's dimension type. */
    @Override public int getMinY() { return dimensionTypeRegistration().value().minY(); }
    @Override public int getMaxY() { return getMinY() + dimensionTypeRegistration().value().height() - 1; }
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> fluidTicks = new net.minecraft.world.ticks.LevelTicks<>();

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return blockTicks;
    }

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return fluidTicks;
    }
    /**
     * Unlike the game's check, x and z are not tested here, and the top layer (y == getMaxY())
     * counts as outside.
     */
    public boolean isInValidBounds(net.minecraft.core.BlockPos pos) { return pos.getY() >= getMinY() && pos.getY() < getMaxY(); }
    /** Whether every player is asleep long enough for the night to be skipped. */
    public boolean canSleepThroughNights() {
        return !players().isEmpty() && players().stream().allMatch(net.minecraft.world.entity.player.Player::isSleepingLongEnough);
    }
    /** Whether a box is free of solid blocks (any block but air counts). */
    public boolean noBlockCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        // Any block that is not air counts, even one without a collision shape, unlike the game,
        // which tests shapes.
        for (int x = net.minecraft.util.Mth.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = net.minecraft.util.Mth.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = net.minecraft.util.Mth.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new net.minecraft.core.BlockPos(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Whether no other entity stands in a box. */
    public boolean noEntityCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        return getEntities(entity, box, e -> !e.isRemoved() && !e.isSpectator()).isEmpty();
    }
    /** Debug data sent to players who watch a chunk; the stand-in sends none. */
    public static final class DebugSynchronizers {
        public void startTrackingChunk(ServerPlayer player, net.minecraft.world.level.ChunkPos pos) {
        }
        public void registerChunk(net.minecraft.world.level.chunk.LevelChunk chunk) {
        }
    }

    private final DebugSynchronizers debugSynchronizers = new DebugSynchronizers();

    public DebugSynchronizers debugSynchronizers() {
        return debugSynchronizers;
    }
    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();
    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() { return weatherData; }
    /** Whether entities may travel from this level to {@code target}; the stand-in allows every pair. */
    public boolean isAllowedToEnterPortal(net.minecraft.world.level.Level target) {
        return true;
    }
    public boolean isDebug() {
        return false;
    }
    public boolean isFlat() {
        return getChunkSource().getGenerator() instanceof net.minecraft.world.level.levelgen.FlatLevelSource;
    }
    /** Whether entities at the position tick; the stand-in ticks everything. */
    public boolean isPositionEntityTicking(net.minecraft.core.BlockPos pos) {
        return true;
    }
    /**
     * This forces nothing and always returns true. The game's version loads the chunk and reports
     * whether anything changed, so getForceLoadedChunks stays empty.
     */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) { return true; }
    /** Whether players may hurt each other here. */
    public boolean isPvpAllowed() {
        return true;
    }
    /**
     * This is a fixed point above the origin. The game reads the spawn from the level's data.
     */
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() { return net.minecraft.world.level.storage.LevelData.RespawnData.of(dimension(), net.minecraft.core.BlockPos.ZERO.above(64), 0.0F, 0.0F); }
    private ServerChunkCache chunkSource;
    private net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionType;

    /** A level built from a stem, as the game builds the levels it adds at run time. */
    public ServerLevel(MinecraftServer server, java.util.concurrent.Executor executor,
                       net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storage,
                       net.minecraft.world.level.storage.ServerLevelData levelData, ResourceKey<Level> dimension,
                       net.minecraft.world.level.dimension.LevelStem stem, boolean debug, long biomeZoomSeed,
                       List<?> customSpawners, boolean tickTime) {
        // The debug flag, seed, spawners and tickTime are ignored. isDebug and getSeed give fixed
        // values.
        this(server, dimension);
        this.chunkSource = new ServerChunkCache(this, stem.generator());
        this.dimensionType = stem.type();
    }

    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) {
            chunkSource = new ServerChunkCache(this, new net.minecraft.world.level.chunk.ChunkGenerator(null));
        }
        return chunkSource;
    }

    /** The level's dimension type; levels made without a stem have the overworld's. */
    public net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() {
        if (dimensionType == null) {
            dimensionType = new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION_TYPE,
                    net.minecraft.resources.Identifier.withDefaultNamespace("overworld")),
                    net.minecraft.world.level.dimension.DimensionType.DEFAULT);
        }
        return dimensionType;
    }

    /** Saves the level; the stand-in keeps everything in memory, so there is nothing to write. */
    public void save(Object progress, boolean flush, boolean skip) {
    }

    public void close() throws java.io.IOException {
    }

    public boolean noSave() {
        return false;
    }

    public it.unimi.dsi.fastutil.longs.LongSet getForceLoadedChunks() {
        return it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
    }
    public static final net.minecraft.util.valueproviders.IntProvider RAIN_DELAY = net.minecraft.util.valueproviders.UniformInt.of(12000, 180000);
    public static final net.minecraft.util.valueproviders.IntProvider RAIN_DURATION = net.minecraft.util.valueproviders.UniformInt.of(12000, 24000);
    public static final net.minecraft.util.valueproviders.IntProvider THUNDER_DURATION = net.minecraft.util.valueproviders.UniformInt.of(3600, 15600);
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();

    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }
    /**
     * This is always 0 here; the game returns the world's seed.
     */
    public long getSeed() { return 0L; }
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(this);

    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return dataStorage; }
    public List<ServerPlayer> getPlayers(java.util.function.Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).collect(java.util.stream.Collectors.toList());
    }
    /** Particles go to clients only; the stand-in has none to show them, so none are sent. */
    public boolean sendParticles(ServerPlayer player, net.minecraft.core.particles.ParticleOptions particle, boolean force, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return false; }
    public void updateSkyBrightness() { }
    public int sendParticles(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        return 0;
    }
    /** One precipitation step at a column top: snow and ice form in the stand-in only where callers set them. */
    public void tickPrecipitation(net.minecraft.core.BlockPos pos) {
    }
    private final MinecraftServer server;

    protected ServerLevel() {
        this.server = null;
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** The server's recipes. */
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return getServer().getRecipeManager(); }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    /** One game tick: a night every player here sleeps through ends, time moves on, the block ticks that fell due run (if the block is still there), then the block entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Every player here asleep long enough: the night ends at the next morning unless a listener cancels it, and the sleepers wake.
        if (canSleepThroughNights()) {
            long morning = getDefaultClockTime() + 24000L;
            var skip = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.SleepFinishedTimeEvent(this, morning - morning % 24000L));
            if (!skip.isCanceled()) {
                setDayTime(skip.getNewTime());
                players().stream().filter(net.minecraft.world.entity.player.Player::isSleeping).toList().forEach(p -> p.stopSleepInBed(false, false));
            }
        }
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> {
            if (t.dueTime() <= gameTime) {
                due.add(t);
                return true;
            }
            return false;
        });
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) {
                state.tick(this, t.pos(), getRandom());
            }
        }
        // Weather, entities and chunks are not ticked here, as they are in the game's tick.
        tickBlockEntities();
    }
}
