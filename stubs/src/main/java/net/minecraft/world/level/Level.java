// Stand-in for Minecraft's net.minecraft.world.level.Level: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/** A world: its blocks in a map (air where nothing was set), its entities in a list, its scheduled block ticks. */
public abstract class Level extends AttachmentHolder implements LevelAccessor {
    public void setRainLevel(float level) { this.oRainLevel = level; this.rainLevel = level; }
    public void setThunderLevel(float level) { this.oThunderLevel = level; this.thunderLevel = level; }
    public boolean noBlockCollision(Entity entity, net.minecraft.world.phys.AABB box) { return noCollision(box); }
    /**
     * Always NORMAL in this stub, unlike Minecraft, which reads the difficulty from the level's
     * data.
     */
    public net.minecraft.world.Difficulty getDifficulty() { return net.minecraft.world.Difficulty.NORMAL; }
    /** Redstone power the block at {@code pos} gives out on side {@code direction}: a block of redstone gives 15, the stand-in's other blocks none. */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) { return getBlockState(pos).is(net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK) ? 15 : 0; }
    /** Strong power the block at {@code pos} gives out; a block of redstone powers only weakly. */
    public int getDirectSignal(BlockPos pos, net.minecraft.core.Direction direction) { return 0; }
    /** The strongest strong power any neighbour gives {@code pos}. */
    public int getDirectSignalTo(BlockPos pos) { return 0; }
    /** Power a diode reads from its side; the stand-in's blocks give none. */
    public int getControlInputSignal(BlockPos pos, net.minecraft.core.Direction direction, boolean onlyDiodes) { return 0; }
    private final net.minecraft.world.flag.FeatureFlagSet enabledFeatures = new net.minecraft.world.flag.FeatureFlagSet();
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return enabledFeatures; }
    /** Inside the build height and the world border's outer limit. */
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }
    /** A neighbour of {@code pos} changed: on a server, the block at {@code pos} is told (its neighborChanged). */
    public void neighborChanged(BlockPos pos, net.minecraft.world.level.block.Block source,
                                net.minecraft.world.level.redstone.Orientation orientation) {
        if (!clientSide) getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /** Tells the six neighbours of {@code pos} it changed. */
    public void updateNeighborsAt(BlockPos pos, net.minecraft.world.level.block.Block source,
                                  net.minecraft.world.level.redstone.Orientation orientation) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            neighborChanged(pos.relative(direction), source, orientation);
        }
    }

    /** Tells the neighbours of {@code pos} it changed, except the one on {@code skip}. */
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, net.minecraft.world.level.block.Block source,
                                                  net.minecraft.core.Direction skip,
                                                  net.minecraft.world.level.redstone.Orientation orientation) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (direction != skip) {
                neighborChanged(pos.relative(direction), source, orientation);
            }
        }
    }
    private final net.minecraft.world.level.lighting.LevelLightEngine levelLightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    /** The level's light engine; the stand-in's computes no light (getBrightness answers from the sky alone). */
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return levelLightEngine; }
    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) { return isLoaded(pos); }
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() { return ENVIRONMENT_ATTRIBUTES; }
    private static final net.minecraft.world.attribute.EnvironmentAttributeSystem ENVIRONMENT_ATTRIBUTES = new net.minecraft.world.attribute.EnvironmentAttributeSystem();
    public boolean mayInteract(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) { return true; }
    /** Whether every chunk of the block rectangle is loaded; the stand-in's levels hold every chunk. */
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }
    private final net.minecraft.world.TickRateManager levelTickRateManager = new net.minecraft.world.TickRateManager();
    public net.minecraft.world.TickRateManager tickRateManager() { return levelTickRateManager; }
    /** Whether any of the six neighbours gives {@code pos} redstone power. */
    public boolean hasNeighborSignal(net.minecraft.core.BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }
    private final net.minecraft.world.level.block.entity.FuelValues fuelValues = new net.minecraft.world.level.block.entity.FuelValues();
    public net.minecraft.world.level.block.entity.FuelValues fuelValues() { return fuelValues; }
    /** The level's entities, for lookups. */
    public net.minecraft.world.level.entity.LevelEntityGetter<Entity> getEntities() {
        return this::getAllEntities;
    }
    /** Takes an entity out of this level's list as it moves to another level (the stand-in's half of a dimension change). */
    public void takeOut(Entity entity) {
        if (entities.remove(entity)) entity.onRemovedFromLevel();
    }
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) { }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    /** Breaks the block: with {@code drop}, its drops go out (posted with {@code breaker}) before it becomes air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, net.minecraft.world.entity.Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null, breaker);
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }
    /**
     * Always 1 in this stub, unlike Minecraft, where it changes with the moon's phase.
     */
    public float getMoonBrightness(BlockPos pos) { return 1.0f; }
    public void levelEvent(int type, BlockPos pos, int data) { }
    public net.minecraft.world.phys.BlockHitResult clipIncludingBorder(ClipContext context) { return clip(context); }
    /**
     * This stub treats every solid block as a full cube, unlike Minecraft, which uses each block's
     * own collision shape.
     */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> getBlockCollisions(Entity entity, net.minecraft.world.phys.AABB box) { java.util.List<net.minecraft.world.phys.shapes.VoxelShape> out = new java.util.ArrayList<>(); for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) if (getBlockState(pos).isSolid()) out.add(new net.minecraft.world.phys.shapes.VoxelShape(false, new net.minecraft.world.phys.AABB(pos))); return out; }
    public java.util.stream.Stream<BlockState> getBlockStates(net.minecraft.world.phys.AABB box) { java.util.List<BlockState> out = new java.util.ArrayList<>(); for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) out.add(getBlockState(pos)); return out.stream(); }
    public net.minecraft.world.level.storage.LevelData getLevelData() { return new net.minecraft.world.level.storage.LevelData() { }; }
    /** Full sky light where the sky is open, none under cover; no block light in the stand-in. */
    public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0; }
    /** What falls at a place: the biome's precipitation where it rains and the sky is open. */
    public net.minecraft.world.level.biome.Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return net.minecraft.world.level.biome.Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }
    /**
     * This stub steps the ray in eighths of a block and treats solid blocks as full cubes.
     * Minecraft visits every block the ray crosses and tests its shape, so here a ray can pass a
     * corner that falls between two steps.
     */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) { net.minecraft.world.phys.Vec3 from = context.getFrom(), to = context.getTo(), step = to.subtract(from); int n = Math.max(1, (int) Math.ceil(step.length() * 8)); for (int i = 0; i <= n; i++) { net.minecraft.world.phys.Vec3 at = from.add(step.scale(i / (double) n)); BlockPos pos = BlockPos.containing(at.x, at.y, at.z); if (!getBlockState(pos).isAir() && getBlockState(pos).isSolid()) { net.minecraft.world.phys.Vec3 in = new net.minecraft.world.phys.AABB(pos).clip(from, to).orElse(at), c = net.minecraft.world.phys.Vec3.atCenterOf(pos); return new net.minecraft.world.phys.BlockHitResult(in, net.minecraft.core.Direction.getApproximateNearest(in.x - c.x, in.y - c.y, in.z - c.z), pos, false); } } return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.containing(to.x, to.y, to.z)); }
    public net.minecraft.core.RegistryAccess registryAccess() { return getServer() != null ? getServer().registryAccess() : new net.minecraft.core.RegistryAccess(); }
    public boolean isBrightOutside() { long t = Math.floorMod(getDefaultClockTime(), 24000L); return t < 13000 || t >= 23000; }
    public boolean isDarkOutside() { return !isBrightOutside(); }
    /** Whether the box meets no block (the stand-in's entities collide with blocks only). */
    public boolean noCollision(Entity entity, net.minecraft.world.phys.AABB box) { return noCollision(box); }
    public boolean noCollision(Entity entity) { return true; }
    /**
     * The 1.0E-7 keeps a box that ends exactly on a block face from counting the next block, so
     * touching a block is not a collision.
     */
    public boolean noCollision(net.minecraft.world.phys.AABB box) { for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) { if (getBlockState(p).isSolid()) return false; } return true; }
    public List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> filter) {
        List<Entity> out = new java.util.ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && box.intersects(e.getBoundingBox()) && filter.test(e)) out.add(e);
        }
        return out;
    }
    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }
    /** The entity with this id in any of the server's levels, or {@code null}. */
    public Entity getEntityInAnyDimension(java.util.UUID id) {
        MinecraftServer server = getServer();
        if (server == null) {
            return getEntity(id);
        }
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }
    /**
     * Nothing explodes in this stub, unlike Minecraft, where blocks break and entities are hurt.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { }
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.DEFAULT; }
    /**
     * This stub ignores partialTick, unlike Minecraft, which blends from oRainLevel toward
     * rainLevel.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    /**
     * partialTick is ignored here too, unlike Minecraft, which blends from oThunderLevel.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel; }
    /** How much the sky darkens, 0 (noon) to 11 (night), from the time of day (the level's clock) and the weather. */
    public int getSkyDarken() {
        double angle = Math.floorMod(getDefaultClockTime(), 24000L) / 24000.0 - 0.25;
        angle -= Math.floor(angle);
        double light = 1.0 - Math.clamp(1.0 - (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.5), 0.0, 1.0);
        light *= 1.0 - rainLevel * 5.0 / 16.0;
        light *= 1.0 - thunderLevel * 5.0 / 16.0;
        return (int) ((1.0 - light) * 11.0);
    }
    /** The level whose time is this level's clock: the overworld for a dimension whose type names the overworld's clock, else this level (also when it has no server). */
    private Level clockLevel() { MinecraftServer server = getServer(); return dimensionType().defaultClock().isPresent() && server != null && server.overworld() != null ? server.overworld() : this; }
    /** The time on the clock the level's dimension type names. */
    public long getDefaultClockTime() { return clockLevel().getGameTime(); }
    /** Sets the clock the level reads; the stand-in's level keeps one time for its day and its ticks. */
    public void setDayTime(long time) { clockLevel().gameTime = time; }
    /** The overworld's time of day, the clock every dimension reads. */
    public long getOverworldClockTime() { MinecraftServer server = getServer(); return server != null && server.overworld() != null && server.overworld() != this ? server.overworld().getDefaultClockTime() : getDefaultClockTime(); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) { return getHeightmapPos(type, new BlockPos(x, 0, z)).getY(); }
    public int getMaxSectionY() { return getMaxY() >> 4; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }
    public boolean isInsideBuildHeight(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    /** Whether placing {@code state} at {@code pos} would hit an entity; the stand-in world keeps no entity shapes, so never. */
    public boolean isUnobstructed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return true; }
    public net.minecraft.world.level.chunk.LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public Player getNearestPlayer(Entity from, double distance) { Player best = null; double bestSqr = distance < 0 ? Double.MAX_VALUE : distance * distance; for (Player p : players()) { double d = p.distanceToSqr(from); if (d < bestSqr) { best = p; bestSqr = d; } } return best; }
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    public void playSound(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { }
    /** Sounds play on clients only; the stand-in server has none, so nothing is played. */
    public void playSound(Entity except, double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    private final net.minecraft.util.RandomSource levelRandom = net.minecraft.util.RandomSource.create();
    public final net.minecraft.util.RandomSource random = levelRandom;

    public net.minecraft.util.RandomSource getRandom() { return levelRandom; }
    public BlockPos getBlockRandomPos(int x, int y, int z, int mask) {
        int r = levelRandom.nextInt();
        return new BlockPos(x + (r & mask), y + (r >> 16 & mask), z + (r >> 8 & mask));
    }
    /** The level-wide rain and thunder, 0..1, with their previous-tick values. */
    public float rainLevel, oRainLevel, thunderLevel, oThunderLevel;
    public int getHeight() { return getMaxY() - getMinY() + 1; }
    /**
     * Fixed here, unlike Minecraft, which takes it from the dimension type. With the default min
     * of -64, getHeight() gives 384.
     */
    public int getMaxY() { return 319; }
    /**
     * Every position gets the same biome in this stub.
     */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) { return net.minecraft.core.Holder.direct(net.minecraft.world.level.biome.Biome.DEFAULT); }
    /** The first free block above the highest set block of the column, or the bottom where none is set. */
    public BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, BlockPos pos) {
        int top = getMinY();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() + 1 > top) top = p.getY() + 1;
        }
        return new BlockPos(pos.getX(), top, pos.getZ());
    }
    public boolean canSeeSky(BlockPos pos) { return getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos).getY() <= pos.getY(); }
    public boolean isRaining() { return rainLevel > 0.2F; }
    public boolean isThundering() { return thunderLevel > 0.9F && isRaining(); }
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos); }
    public boolean canHaveWeather() { return true; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        // This stub tests only the entity's position against the box, unlike Minecraft, which
        // tests whether its bounding box intersects the box.
        for (Entity e : entities) {
            if (type.isInstance(e) && box.contains(new net.minecraft.world.phys.Vec3(e.getX(), e.getY(), e.getZ())) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return new net.minecraft.world.damagesource.DamageSources(); }
    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(); }
    /**
     * This stub makes a new chunk object on every call, unlike Minecraft, which returns the loaded
     * chunk.
     */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) { return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;

    /** A block tick due at {@code dueTime} for the block at {@code pos}. */
    public record ScheduledTick(BlockPos pos, Block block, long dueTime) {
    }

    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.immutable());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Block entities by position, made on first ask for a block that has one. */
    private final Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new HashMap<>();

    /** Puts a block entity at its own position, in place of any there; it is told it loaded. */
    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        BlockPos at = blockEntity.getBlockPos().immutable();
        net.minecraft.world.level.block.entity.BlockEntity old = blockEntities.put(at, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.onLoad();
    }

    /**
     * The block entity at {@code pos}: the one already made while its block still stands, else a
     * fresh one from the block there (an {@link net.minecraft.world.level.block.EntityBlock}), or null.
     */
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        BlockPos at = pos.immutable();
        BlockState state = getBlockState(at);
        net.minecraft.world.level.block.entity.BlockEntity be = blockEntities.get(at);
        if (be != null && !be.isRemoved() && be.getBlockState().getBlock() == state.getBlock()) {
            be.setBlockState(state);
            return be;
        }
        if (be != null) {
            be.setRemoved();
            blockEntities.remove(at);
        }
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock)) return null;
        be = entityBlock.newBlockEntity(at, state);
        if (be == null) return null;
        setBlockEntity(be);
        return be;
    }

    /** The block entities standing in chunk {@code chunk}'s column, by position: those its chunk holds. */
    public Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> in = new HashMap<>();
        blockEntities.forEach((pos, be) -> { if (!be.isRemoved() && chunk.equals(new ChunkPos(pos))) in.put(pos, be); });
        return in;
    }

    /** Runs the ticker each block entity's block gives it, as a level's tick does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockPos pos : List.copyOf(blockEntities.keySet())) {
            net.minecraft.world.level.block.entity.BlockEntity be = getBlockEntity(pos);
            if (be != null && be.getBlockState().getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
                net.minecraft.world.level.block.entity.BlockEntityTicker ticker = block.getTicker(this, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
                if (ticker != null) ticker.tick(this, pos, be.getBlockState(), be);
            }
        }
    }

    /** The capability the block entity at {@code pos} gives for {@code context}, or null. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        net.minecraft.world.level.block.entity.BlockEntity be = getBlockEntity(pos);
        return be == null ? null : capability.getCapability(be, context);
    }

    /**
     * Sets the block. When another block replaces the old one on a server, the old one's removal steps run: its block
     * entity's preRemoveSideEffects before it goes, and, with {@link Block#UPDATE_NEIGHBORS}, its
     * affectNeighborsAfterRemoval once the new block is in. Then the new one's onPlace runs when the state changes, and
     * its block entity is made, and with {@link Block#UPDATE_NEIGHBORS} the six neighbours are told (the other flags only
     * matter to a real client).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        boolean removed = !clientSide && !state.is(old.getBlock());
        if (removed && blockEntities.get(at) instanceof net.minecraft.world.level.block.entity.BlockEntity leaving && !leaving.isRemoved()) leaving.preRemoveSideEffects(at, old);
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        if (!state.is(old.getBlock())) {
            // Another block: the old one's block entity goes with it.
            net.minecraft.world.level.block.entity.BlockEntity replaced = blockEntities.remove(at);
            if (replaced != null) replaced.setRemoved();
        }
        if (removed && (flags & Block.UPDATE_NEIGHBORS) != 0 && this instanceof net.minecraft.server.level.ServerLevel server) old.affectNeighborsAfterRemoval(server, at, false);
        if (!clientSide) {
            state.onPlace(this, at, old, false);
        }
        if (state.hasBlockEntity()) {
            getBlockEntity(at);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(at, old.getBlock(), null);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // This stub always leaves air and ignores movedByPiston. Minecraft puts the fluid's own
        // block there instead, so water stays.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean isLoaded(BlockPos pos) {
        // Always true in this stub, unlike Minecraft, which checks whether the chunk is loaded.
        return true;
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Whether a block tick for {@code block} at {@code pos} is waiting. */
    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return scheduledTicks.stream().anyMatch(t -> t.pos().equals(pos) && t.block() == block);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (!isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList();
    }

    public Entity getEntity(int id) {
        return entities.stream().filter(e -> e.getId() == id).findFirst().orElse(null);
    }

    public Entity getEntity(java.util.UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        }
        return null;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER;
    }
    private final net.minecraft.world.level.border.WorldBorder levelBorder = new net.minecraft.world.level.border.WorldBorder();
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() { return levelBorder; }
    /** Tells capability caches at a position that what they found there may have changed. */
    public void invalidateCapabilities(BlockPos pos) { }
}
