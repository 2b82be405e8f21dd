package com.melnevex.portals.dim;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/**
 * Creates, restores and removes the dimensions recorded in the portal catalog.
 *
 * <p>{@link #ensureLoaded} is the single entry point MelneVex itself uses to
 * make a dimension exist. It is synchronous and must run on the server thread.
 * {@link #adoptAndRecord} records a dimension that is already loaded but was
 * not created here.
 */
public final class RuntimeDimensionManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dimensions created during this server session, in creation order. */
    private final Set<ResourceKey<Level>> created = new LinkedHashSet<>();

    /**
     * Returns a snapshot in creation order, so callers can iterate while dimensions are created or
     * deleted.
     */
    public List<ResourceKey<Level>> createdDimensions() {
        return List.copyOf(created);
    }

    /** True only for dimensions this server instance created or restored from the catalog. */
    public boolean isMelneVexCreated(ResourceKey<Level> dimension) {
        return created.contains(dimension);
    }

    /** A dimension is loaded while it is present in the server's world map. */
    public boolean isLoaded(MinecraftServer server, ResourceKey<Level> dimension) {
        return server.forgeGetWorldMap().containsKey(dimension);
    }

    /**
     * Ready means the same as loaded. Kept as a separate name for callers
     * that ask whether a target is ready.
     */
    public boolean isReady(MinecraftServer server, ResourceKey<Level> dimension) {
        return isLoaded(server, dimension);
    }

    /**
     * Make {@code dimensionId} exist, resolving the definition from the
     * catalog. A dimension that is not in the catalog is never created.
     */
    public Optional<ServerLevel> ensureLoaded(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        ResourceKey<Level> key = levelKey(dimensionId);
        // A level already in the world map is returned as is, even when it is not in the catalog.
        ServerLevel existing = server.forgeGetWorldMap().get(key);
        if (existing != null) {
            return Optional.of(existing);
        }
        // computeIfAbsent creates an empty PortalWorldData on first use, so an uncatalogued id
        // yields an empty definition rather than a failure.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> definition = data.catalog().get(dimensionId);
        if (definition.isEmpty()) {
            LOGGER.warn("MelneVex portals: {} is not in the catalog, so it cannot be loaded", dimensionId);
            return Optional.empty();
        }
        return ensureLoaded(server, definition.get());
    }

    /**
     * Make {@code definition}'s dimension exist on the live server. Safe to
     * call repeatedly: already-present levels are adopted, external ones are
     * only adopted once their owner has restored them, and only runtime-owned
     * ones are ever constructed.
     */
    public Optional<ServerLevel> ensureLoaded(MinecraftServer server, DimensionDefinition definition) {
        requireServerThread(server);
        ResourceKey<Level> key = definition.levelKey();
        ServerLevel existing = server.forgeGetWorldMap().get(key);
        if (existing != null) {
            LOGGER.debug("MelneVex portals: adopting already-present level {}", key.identifier());
            return Optional.of(existing);
        }
        // External definitions are never constructed here; returning empty leaves restoration to
        // whatever registered them.
        if (!definition.isRuntimeOwned()) {
            LOGGER.warn("MelneVex portals: external dimension {} is not loaded; its owner must restore it", definition.id());
            return Optional.empty();
        }
        try {
            return Optional.of(create(server, definition));
        } catch (RuntimeException failure) {
            LOGGER.error("MelneVex portals: failed to create dimension {}", definition.id(), failure);
            return Optional.empty();
        }
    }

    /**
     * Builds the level, registers it in the world map and posts the load
     * event; rolls the registration back if setup fails.
     */
    private ServerLevel create(MinecraftServer server, DimensionDefinition definition) {
        ResourceKey<Level> key = definition.levelKey();
        LevelStem stem = RuntimeLevelFactory.buildStem(server, definition);
        // A stem without a seed override falls back to the world seed; buildStem always sets one,
        // so this seed matches the one logged below.
        long seed = stem.seedOverride().orElseGet(() -> server.getWorldGenSettings().options().seed());
        // Derived level data reads weather, time and spawn from the overworld, so these values are
        // shared with it rather than stored per dimension.
        DerivedLevelData levelData = new DerivedLevelData(
                server.getWorldData(),
                server.getWorldData().overworldData());
        ServerLevel level = new ServerLevel(
                server,
                RuntimeLevelFactory.levelExecutor(),
                MinecraftServerInternals.storageSource(server),
                levelData,
                key,
                stem,
                server.getWorldData().isDebugWorld(),
                BiomeManager.obfuscateSeed(seed),
                ImmutableList.of(),
                false);
        // The level is registered before setup so listeners fired by the load event can already
        // find it in the world map.
        server.forgeGetWorldMap().put(key, level);
        server.markWorldsDirty();
        try {
            level.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
            server.getPlayerList().addWorldborderListener(level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            // Recorded as created only after every setup step succeeded, so a rolled-back level
            // never counts as created.
            created.add(key);
            LOGGER.info(
                    "MelneVex portals: created dimension {} ({} generator, seed {})",
                    key.identifier(),
                    definition.generator().kind(),
                    seed);
            return level;
        } catch (RuntimeException failure) {
            // The two-argument remove only removes the entry if it still maps to this level,
            // leaving any replacement in place.
            server.forgeGetWorldMap().remove(key, level);
            server.markWorldsDirty();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try {
                level.close();
            } catch (IOException closeFailure) {
                // A close failure is attached to the original exception so the setup failure stays
                // the one rethrown.
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /**
     * Recreates the runtime-owned dimensions recorded in the catalog that are
     * not loaded yet; the existing save directory supplies blocks and
     * entities unchanged. With lazy startup on ({@link LazyDimensions#lazyStartup()}), only the
     * dimensions {@link LazyDimensionData#whyRestore} names are built; the rest wait for a doorway.
     */
    public int restoreAtStartup(MinecraftServer server) {
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        boolean lazy = LazyDimensions.lazyStartup();
        LazyDimensionData residency = lazy ? LazyDimensionData.get(server) : null;
        int restored = 0;
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            // Short-circuit order matters: already-loaded and external entries are skipped before
            // ensureLoaded is tried, and failed loads are skipped without counting.
            if (!definition.isRuntimeOwned()
                    || isLoaded(server, definition.levelKey())
                    || (lazy && residency.whyRestore(definition.id()).isEmpty())
                    || ensureLoaded(server, definition).isEmpty()) {
                continue;
            }
            restored++;
        }
        if (restored > 0) {
            LOGGER.info("MelneVex portals: restored {} dimension(s) from the catalog", restored);
        }
        return restored;
    }

    /**
     * The one place a brand-new dimension becomes real and durable, in order:
     * load it, then record it in the catalog. Refuses an id already in the
     * catalog or already loaded.
     */
    public Optional<ServerLevel> createAndRecord(MinecraftServer server, DimensionDefinition definition) {
        requireServerThread(server);
        if (!definition.isRuntimeOwned()) {
            throw new IllegalArgumentException("createAndRecord requires a runtime-owned definition");
        }
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Refusing ids already present keeps this from silently adopting or overwriting an
        // existing dimension.
        if (data.catalog().contains(definition.id()) || isLoaded(server, definition.levelKey())) {
            return Optional.empty();
        }
        // The catalog is written only after the level loaded, so a failed creation leaves no
        // catalog entry to restore later.
        Optional<ServerLevel> created = ensureLoaded(server, definition);
        if (created.isPresent()) {
            data.catalog().put(definition);
            data.touch();
        }
        return created;
    }

    /**
     * Records an already-loaded dimension in the catalog under a newly
     * allocated ordinal, or returns its existing entry.
     */
    public Optional<DimensionDefinition> adoptAndRecord(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        ResourceKey<Level> key = levelKey(dimensionId);
        ServerLevel level = server.forgeGetWorldMap().get(key);
        if (level == null) {
            return Optional.empty();
        }
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> known = data.catalog().get(dimensionId);
        if (known.isPresent()) {
            return known;
        }
        // An adopted definition stores only the type key, so a level whose type is not in the
        // registry cannot be recorded.
        ResourceKey<DimensionType> type = level.dimensionTypeRegistration().unwrapKey()
                .orElseThrow(() -> new IllegalStateException("loaded dimension "
                        + dimensionId + " has an unregistered dimension type"));
        DimensionDefinition definition = DimensionDefinition.adoptExisting(
                dimensionId, type, data.catalog().allocateOrdinal());
        data.catalog().put(definition);
        data.touch();
        return Optional.of(definition);
    }

    /**
     * Destructive and deliberately conservative: it removes the durable identity, not
     * the terrain. Returns the reason when deletion is refused or fails.
     */
    public Optional<String> delete(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<DimensionDefinition> definition = data.catalog().get(dimensionId);
        if (definition.isEmpty()) {
            return Optional.of(dimensionId + " is not in the catalog");
        }
        ResourceKey<Level> key = definition.get().levelKey();
        if (!definition.get().isRuntimeOwned()) {
            return Optional.of(dimensionId + " is externally owned; remove its datapack or mod instead");
        }
        // Dimensions restored or created in an earlier session are refused until this session has
        // recreated them and they appear in created.
        if (!created.contains(key)) {
            return Optional.of(dimensionId + " was not created by this running server; restart before removing it");
        }
        ServerLevel level = server.forgeGetWorldMap().get(key);
        if (level != null) {
            // Player checks run only when the level is loaded; an unloaded catalogued dimension
            // skips straight to the portal check.
            long occupants = level.players().size();
            if (occupants > 0) {
                return Optional.of(occupants + " player(s) are inside " + dimensionId + "; move them out first");
            }
        }
        // Portals in any dimension that lead into this one block deletion, so no endpoint is left
        // pointing at a removed level.
        long linkedPortals = data.portals().all().stream()
                .filter(endpoint -> endpoint.dimension().equals(key))
                .count();
        if (linkedPortals > 0) {
            return Optional.of(dimensionId + " is still referenced by " + linkedPortals + " portal(s)");
        }
        if (level != null) {
            try {
                // Saving first means a save failure cancels deletion with the level still loaded
                // and catalogued.
                level.save(null, true, false);
            } catch (RuntimeException failure) {
                LOGGER.error(
                        "MelneVex portals: could not save dimension {}; deletion was cancelled",
                        dimensionId, failure);
                return Optional.of("could not save " + dimensionId
                        + "; it remains loaded and catalogued");
            }
            // Tickets are deactivated before removal so closing the chunk source does not keep
            // chunks loaded.
            level.getChunkSource().deactivateTicketsOnClosing();
            if (!server.forgeGetWorldMap().remove(key, level)) {
                return Optional.of(dimensionId + " changed while it was being removed; try again");
            }
            server.markWorldsDirty();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            try {
                level.close();
            } catch (IOException failure) {
                // After a failed close the level is out of the world map but still catalogued;
                // dropping it from created blocks further delete attempts until restart restores
                // it.
                created.remove(key);
                LOGGER.error(
                        "MelneVex portals: failed to close dimension {}; restart is required before retrying deletion",
                        dimensionId, failure);
                return Optional.of("could not close " + dimensionId
                        + "; it remains catalogued and will be restored after a server restart");
            }
        }

        // Only the catalog entry is removed; the save directory stays on disk.
        data.catalog().remove(dimensionId);
        data.touch();
        created.remove(key);
        LOGGER.info("MelneVex portals: removed {} from the catalog; its save directory was left in place", dimensionId);
        return Optional.empty();
    }

    /**
     * Unloads a runtime dimension this server created, keeping its catalog entry and save
     * directory so {@link #ensureLoaded} can build it again. Returns the reason when refused.
     */
    public Optional<String> unload(MinecraftServer server, Identifier dimensionId) {
        requireServerThread(server);
        ResourceKey<Level> key = levelKey(dimensionId);
        ServerLevel level = server.forgeGetWorldMap().get(key);
        boolean ours = created.contains(key) && server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE)
                .catalog().get(dimensionId).filter(DimensionDefinition::isRuntimeOwned).isPresent();
        // A level cannot leave the world map while the server is iterating it.
        String refusal = !ours ? " is not a catalogued runtime dimension this server created"
                : LevelLoop.running() ? ": levels are ticking"
                : level == null ? " is not loaded"
                : !level.players().isEmpty() ? ": " + level.players().size() + " player(s) are inside" : null;
        if (refusal != null) {
            return Optional.of(dimensionId + refusal);
        }
        try {
            level.save(null, true, false);
        } catch (RuntimeException failure) {
            LOGGER.error("MelneVex portals: could not save dimension {}; it stays loaded", dimensionId, failure);
            return Optional.of("could not save " + dimensionId);
        }
        level.getChunkSource().deactivateTicketsOnClosing();
        if (!server.forgeGetWorldMap().remove(key, level)) {
            return Optional.of(dimensionId + " changed while it was being unloaded");
        }
        server.markWorldsDirty();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        try {
            level.close();
        } catch (IOException failure) {
            LOGGER.error("MelneVex portals: failed to close unloaded dimension {}", dimensionId, failure);
        }
        // Stays in created: it is still this session's dimension, only asleep until rebuilt.
        return Optional.empty();
    }

    /** Clears the in-session created record; the durable catalog is untouched. */
    public void reset() {
        // Clearing this makes delete refuse every dimension until it is recreated in this session.
        created.clear();
    }

    private void requireServerThread(MinecraftServer server) {
        // The world map and catalog are changed without locking, so any other thread is rejected
        // outright.
        if (!server.isSameThread()) {
            throw new IllegalStateException("MelneVex portals: dimension creation must run on the server thread, "
                    + "but was called from " + Thread.currentThread().getName());
        }
    }

    public static ResourceKey<Level> levelKey(Identifier dimensionId) {
        return ResourceKey.create(Registries.DIMENSION, dimensionId);
    }
}
