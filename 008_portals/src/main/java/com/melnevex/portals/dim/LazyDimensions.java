package com.melnevex.portals.dim;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.mixin.dims.TicketStorageAccess;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.TicketStorage;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;

import org.slf4j.Logger;

/**
 * Unloads runtime-owned dimensions once nothing has kept them loaded for a configurable number of
 * ticks, and builds unloaded ones again when a player comes near an open doorway leading into them
 * or is about to arrive in them.
 */
public final class LazyDimensions {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The property that sets the timeout. */
    public static final String IDLE_TICKS_PROPERTY = "melnevex.dims.idleTicks";

    public static final String LAZY_STARTUP_PROPERTY = "melnevex.dims.lazyStartup";

    /** Five minutes. */
    public static final int DEFAULT_IDLE_TICKS = 20 * 60 * 5;

    /** Ticks between two passes. */
    public static final int INTERVAL_TICKS = 10;

    /** How long a failed build of a watched dimension waits before it is tried again. */
    private static final int RETRY_TICKS = INTERVAL_TICKS * 60;

    /** How long an off-thread caller waits for an arrival's destination to be built. */
    private static final int ARRIVAL_WAIT_SECONDS = 15;

    /**
     * The server instance accepts every dimension; other scopes only come from the public
     * constructor.
     */
    private static final LazyDimensions SERVER = new LazyDimensions(configuredIdleTicks(), dim -> true);

    /** Why a dimension has not been unloaded. */
    public enum Reason {
        /** Somebody is in it. */
        PLAYERS,
        /** It holds force-loaded chunks. */
        FORCED_CHUNKS,
        /** It holds tickets without a timeout. */
        TICKETS,
        /** It holds tickets that time out. */
        TEMPORARY_TICKETS,
        /** It has loaded chunks or pending chunk work. */
        CHUNKS_LOADED,
        /** A player is near enough to a doorway which leads into it. */
        WATCHED_PORTAL,
        /** Saving is switched off for it. */
        SAVING_OFF,
        /** It is held loaded through {@link #hold}. */
        HELD,
    }

    /** Everything about one dimension the control layer will ever need to show. */
    public record Status(ResourceKey<Level> dimension, boolean loaded, boolean ours,
                         Set<Reason> reasons, long idleTicks) {}

    private final IdleClock<ResourceKey<Level>> clock = new IdleClock<>();

    /** Dimensions that are never unloaded, whatever their idleness. */
    private final Set<ResourceKey<Level>> held = new HashSet<>();

    /** Earliest tick at which a watched dimension that failed to build may be tried again. */
    private final Map<ResourceKey<Level>, Long> retryAt = new HashMap<>();

    private final Predicate<ResourceKey<Level>> scope;

    /**
     * Volatile because it may be set from a command thread while the server tick reads it.
     */
    private volatile int idleTimeoutTicks;

    /** Refreshed once a pass, read by every {@link #reasons} between. */
    private Set<ResourceKey<Level>> watched = Set.of();

    /**
     * MIN_VALUE marks "no pass yet", so the first tick always runs a pass instead of waiting a
     * full interval.
     */
    private long lastPass = Long.MIN_VALUE;
    /**
     * The tick of the last pass; idleTicks measures against this, so readings between passes are
     * up to one interval stale.
     */
    private long now;

    public LazyDimensions(int idleTimeoutTicks, Predicate<ResourceKey<Level>> scope) {
        this.idleTimeoutTicks = idleTimeoutTicks;
        this.scope = scope;
    }

    public static LazyDimensions get() {
        return SERVER;
    }

    public int idleTimeoutTicks() {
        return idleTimeoutTicks;
    }

    /** Zero or less stops anything from ever being unloaded. */
    public void setIdleTimeoutTicks(int ticks) {
        idleTimeoutTicks = ticks;
    }

    public void hold(ResourceKey<Level> dimension, boolean keep) {
        if (keep) {
            held.add(dimension);
        } else {
            held.remove(dimension);
        }
    }

    public long idleTicks(ResourceKey<Level> dimension) {
        return clock.idleTicks(dimension, now);
    }

    /** Everything currently keeping {@code level} loaded. */
    public Set<Reason> reasons(ServerLevel level) {
        EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
        ResourceKey<Level> dim = level.dimension();
        if (held.contains(dim)) {
            reasons.add(Reason.HELD);
        }
        if (!level.players().isEmpty()) {
            reasons.add(Reason.PLAYERS);
        }
        if (level.noSave()) {
            reasons.add(Reason.SAVING_OFF);
        }
        if (!level.getForceLoadedChunks().isEmpty() || ForcedChunkManager.hasForcedChunks(level)) {
            reasons.add(Reason.FORCED_CHUNKS);
        }
        TicketStorage tickets = level.getDataStorage().get(TicketStorage.TYPE);
        if (tickets != null) {
            hold_tickets:
            for (List<Ticket> chunk : ((TicketStorageAccess) tickets).melnevex$tickets().values()) {
                for (Ticket ticket : chunk) {
                    reasons.add(ticket.getType().hasTimeout() ? Reason.TEMPORARY_TICKETS : Reason.TICKETS);
                    // Both ticket kinds have been found, so the rest of the tickets cannot add a
                    // reason.
                    if (reasons.contains(Reason.TICKETS) && reasons.contains(Reason.TEMPORARY_TICKETS)) {
                        break hold_tickets;
                    }
                }
            }
        }
        if (level.getChunkSource().getLoadedChunksCount() > 0 || level.getChunkSource().chunkMap.hasWork()) {
            reasons.add(Reason.CHUNKS_LOADED);
        }
        if (watched.contains(dim)) {
            reasons.add(Reason.WATCHED_PORTAL);
        }
        return reasons;
    }

    /** Whether nothing at all is keeping {@code level} loaded. */
    private boolean isIdle(ServerLevel level) {
        ResourceKey<Level> dim = level.dimension();
        // Any ticket at all keeps a level busy here, temporary ones included, while reasons
        // reports them apart.
        if (!held.contains(dim)
            && !watched.contains(dim)
            && level.players().isEmpty()
            && !level.noSave()
            && level.getChunkSource().getLoadedChunksCount() <= 0
            && !level.getChunkSource().chunkMap.hasWork()
            && level.getForceLoadedChunks().isEmpty()
            && !ForcedChunkManager.hasForcedChunks(level)) {
            TicketStorage tickets = level.getDataStorage().get(TicketStorage.TYPE);
            return tickets == null || ((TicketStorageAccess) tickets).melnevex$tickets().isEmpty();
        }
        return false;
    }

    /** The status of every runtime-owned dimension in scope, in creation order. */
    public List<Status> snapshot(MinecraftServer server) {
        RuntimeDimensionManager manager = PortalCommandHooks.manager();
        List<Status> out = new ArrayList<>();
        for (DimensionDefinition definition : server.getDataStorage()
            .computeIfAbsent(PortalWorldData.TYPE).catalog().byCreationOrder()) {
            ResourceKey<Level> dim = definition.levelKey();
            if (!definition.isRuntimeOwned() || !scope.test(dim)) {
                continue;
            }
            ServerLevel level = server.getLevel(dim);
            Set<Reason> reasons = level == null ? Set.of() : Collections.unmodifiableSet(reasons(level));
            out.add(new Status(dim, level != null, manager.isMelneVexCreated(dim),
                reasons, level == null ? -1 : idleTicks(dim)));
        }
        return out;
    }

    /** Runs one pass, at most once every {@link #INTERVAL_TICKS} ticks. */
    public void tick(MinecraftServer server, RuntimeDimensionManager manager) {
        long now = server.getTickCount();
        // Passes are at least ten ticks apart, so timeouts are only met to within that many ticks.
        if (lastPass != Long.MIN_VALUE && now - lastPass < INTERVAL_TICKS) {
            return;
        }
        lastPass = now;
        this.now = now;

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Refreshed before the loop so isIdle and reasons in this pass see the current portal
        // graph.
        watched = watchedDimensions(server, data.portals());

        buildOneWatched(server, manager, data, now);

        // At most one unload per pass; any others are left for later passes.
        Set<ResourceKey<Level>> live = new HashSet<>();
        boolean unloaded = false;
        for (DimensionDefinition definition : data.catalog().definitions()) {
            ResourceKey<Level> key = definition.levelKey();
            ServerLevel level = definition.isRuntimeOwned() && scope.test(key)
                ? server.getLevel(key) : null;
            if (level == null) {
                continue;
            }
            live.add(key);
            long idle = clock.observe(key, isIdle(level), now);
            // A zero or negative timeout makes every level skip here, so nothing is ever unloaded,
            // though clocks still run.
            if (unloaded || idleTimeoutTicks <= 0 || idle < idleTimeoutTicks) {
                continue;
            }
            // Dimensions the manager did not create are timed and shown but never unloaded.
            if (!manager.isMelneVexCreated(key)) {
                continue;
            }
            Optional<String> refusal = manager.unload(server, definition.id());
            if (refusal.isEmpty()) {
                LOGGER.info("MelneVex portals: unloaded {} after {} s with nothing keeping it loaded",
                    definition.id(), idle / 20);
                clock.forget(key);
                // Kept out of live so the retain call below cannot leave a clock behind for it.
                live.remove(key);
                unloaded = true;
            } else {
                // Refused: restart its idle clock so it is not asked again before another full timeout.
                LOGGER.debug("MelneVex portals: kept {} loaded: {}", definition.id(), refusal.get());
                // A non-idle observation drops the clock; the next idle pass starts it again from
                // zero.
                clock.observe(key, false, now);
            }
        }
        // Drops clocks for dimensions that were unloaded elsewhere, left scope or left the
        // catalog.
        clock.retain(live);
    }

    /** Between server lifetimes, everything measured is invalid. */
    public void reset() {
        clock.clear();
        retryAt.clear();
        watched = Set.of();
        lastPass = Long.MIN_VALUE;
        now = 0;
    }

    /**
     * Builds at most one watched runtime dimension that is not loaded; a failed build is retried
     * after {@link #RETRY_TICKS}.
     */
    private void buildOneWatched(
        MinecraftServer server, RuntimeDimensionManager manager, PortalWorldData data, long now
    ) {
        for (ResourceKey<Level> key : watched) {
            if (!scope.test(key) || server.getLevel(key) != null
                || retryAt.getOrDefault(key, Long.MIN_VALUE) > now) {
                continue;
            }
            Optional<DimensionDefinition> definition = data.catalog().get(key.identifier())
                .filter(DimensionDefinition::isRuntimeOwned);
            if (definition.isEmpty()) {
                continue;
            }
            if (manager.ensureLoaded(server, definition.get()).isPresent()) {
                retryAt.remove(key);
                LOGGER.debug("MelneVex portals: built {} because a player is near a doorway into it",
                    key.identifier());
            } else {
                // With RETRY_TICKS at 600, a build failing at tick 1000 is tried again no earlier
                // than tick 1600.
                retryAt.put(key, now + RETRY_TICKS);
            }
            // Returns after one attempt, success or not, so a pass builds at most one dimension.
            return;
        }
    }

    /**
     * Every dimension a player could reach through an open doorway within 128 blocks of their eyes,
     * following open doorways near each far end a few steps further.
     */
    static Set<ResourceKey<Level>> watchedDimensions(MinecraftServer server, PortalRegistry portals) {
        if (portals.isEmpty()) {
            return Set.of();
        }
        Set<ResourceKey<Level>> out = new HashSet<>();
        Set<Identifier> visited = new HashSet<>();
        // Compared with squared lengths to avoid a square root: 128 blocks becomes 16384.
        double radius = 128.0 * 128.0; // squared
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Vec3d eye = new Vec3d(player.getX(), player.getEyeY(), player.getZ());
            for (PortalEndpoint source : portals.in(player.level().dimension())) {
                if (source.open()
                    && source.center().subtract(eye).lengthSquared() <= radius
                    && visited.add(source.id())) {
                    portals.partnerOf(source.id()).filter(PortalEndpoint::open)
                        .ifPresent(far -> follow(portals, far, 1, visited, out));
                }
            }
        }
        return out;
    }

    /**
     * Adds {@code far}'s dimension and follows open doorways within 64 blocks of it, up to a depth
     * of three.
     */
    private static void follow(
        PortalRegistry portals, PortalEndpoint far, int depth, Set<Identifier> visited,
        Set<ResourceKey<Level>> out
    ) {
        out.add(far.dimension());
        // Starts at depth 1, so a far end and two nested hops are added and their partners at
        // depth 3 are added but not followed.
        if (depth > 2) {
            return;
        }
        double radius = 64.0 * 64.0; // squared
        for (PortalEndpoint nested : portals.in(far.dimension())) {
            if (nested.open()
                && !nested.id().equals(far.id())
                && nested.center().subtract(far.center()).lengthSquared() <= radius
                && visited.add(nested.id())) {
                portals.partnerOf(nested.id()).filter(PortalEndpoint::open)
                    .ifPresent(next -> follow(portals, next, depth + 1, visited, out));
            }
        }
    }

    /**
     * Builds {@code dimension} ahead of someone arriving in it. On the server thread it builds
     * directly; from any other thread it submits the build and waits up to
     * {@link #ARRIVAL_WAIT_SECONDS} seconds, logging a warning if that fails.
     */
    public static void loadForArrival(MinecraftServer server, ResourceKey<Level> dimension) {
        // A level already loaded needs no build, and nulls are ignored rather than thrown on.
        if (server == null || dimension == null || server.getLevel(dimension) != null) {
            return;
        }
        if (server.isSameThread()) {
            buildForArrival(server, dimension);
            return;
        }
        try {
            // Building touches server state, so off-thread callers hand it to the server thread
            // and block for the result.
            server.submit(() -> buildForArrival(server, dimension))
                .get(ARRIVAL_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception failure) {
            LOGGER.warn("MelneVex portals: could not build {} for an arriving player", dimension.identifier(),
                failure);
        }
    }

    private static boolean buildForArrival(MinecraftServer server, ResourceKey<Level> dimension) {
        // Checked again here: it may have been built since the request was submitted.
        if (server.getLevel(dimension) != null) {
            return true;
        }
        Optional<DimensionDefinition> definition = server.getDataStorage()
            .computeIfAbsent(PortalWorldData.TYPE).catalog().get(dimension.identifier())
            .filter(DimensionDefinition::isRuntimeOwned);
        // Only runtime-owned dimensions in the catalog are built here; any other returns false
        // without a build.
        return definition.isPresent()
            && PortalCommandHooks.manager().ensureLoaded(server, definition.get()).isPresent();
    }

    /**
     * Whether {@code level} holds anything that would be saved with it: persistent tickets, active
     * or deactivated, or block or entity forced chunks.
     */
    static boolean holdsSavedTickets(ServerLevel level) {
        TicketStorage storage = level.getDataStorage().get(TicketStorage.TYPE);
        if (storage == null) {
            return false;
        }
        TicketStorageAccess access = (TicketStorageAccess) storage;
        // Deactivated tickets are checked too, since persistent ones are saved whether active or
        // not.
        if (anyPersistent(access.melnevex$tickets())
            || anyPersistent(access.melnevex$deactivatedTickets())) {
            return true;
        }
        ForcedChunkManager.TicketTracker<BlockPos> blocks = storage.getBlockForcedChunks();
        ForcedChunkManager.TicketTracker<UUID> entities = storage.getEntityForcedChunks();
        return !blocks.isEmpty() || !blocks.hasNoDeactivatedTickets()
            || !entities.isEmpty() || !entities.hasNoDeactivatedTickets();
    }

    /** Whether {@code level} holds any active ticket without a timeout. */
    static boolean holdsLastingTickets(ServerLevel level) {
        TicketStorage storage = level.getDataStorage().get(TicketStorage.TYPE);
        if (storage == null) {
            return false;
        }
        for (List<Ticket> chunk : ((TicketStorageAccess) storage).melnevex$tickets().values()) {
            for (Ticket ticket : chunk) {
                if (!ticket.getType().hasTimeout()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyPersistent(Long2ObjectOpenHashMap<List<Ticket>> tickets) {
        for (List<Ticket> chunk : tickets.values()) {
            for (Ticket ticket : chunk) {
                if (ticket.getType().persist()) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean lazyStartup() {
        // Anything but "false", in any case, keeps lazy startup on, including a missing or
        // misspelt value.
        return !"false".equalsIgnoreCase(System.getProperty(LAZY_STARTUP_PROPERTY, "true"));
    }

    private static int configuredIdleTicks() {
        try {
            // Trimmed so surrounding spaces in the property are accepted; an empty or non-numeric
            // value falls back to the default.
            return Integer.parseInt(System.getProperty(IDLE_TICKS_PROPERTY, Integer.toString(DEFAULT_IDLE_TICKS)).trim());
        } catch (NumberFormatException malformed) {
            LOGGER.warn("MelneVex portals: {} is not a number; using {} ticks",
                IDLE_TICKS_PROPERTY, DEFAULT_IDLE_TICKS);
            return DEFAULT_IDLE_TICKS;
        }
    }
}
