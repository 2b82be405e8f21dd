package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.electricity.ElectricSupply;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Every computer on the server, owned and ticked.
 *
 *  Stored in the overworld's data storage, one save for all computers: every
 *  kernel's bytes and every cable between their cards.
 *
 *  A computer's block entity does not own it. It borrows it while the block is
 *  loaded as the host's view; the host stays here when the view goes. */
public final class KernelRegistry extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();

    static final int VERSION = 1;

    /** Ticks after a chunk load before its view-less hosts are checked for a missing
     *  block. */
    private static final int ORPHAN_CHECK_DELAY = 3;

    /**
     * A null level gives a registry with no server. Reading it then always fails in registries()
     * and yields an empty registry.
     */
    public static final SavedDataType<KernelRegistry> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "kernels"),
            level -> new KernelRegistry(level == null ? null : level.getServer()),
            level -> codec(level == null ? null : level.getServer()));

    private final @Nullable MinecraftServer server;

    /** Keyed by {@link Hosted#keyOf}, and sorted, so the hosts tick in the same
     *  order on every run. */
    private final TreeMap<String, Hosted> hosts = new TreeMap<>();

    /** The cables between cards, whichever block entities carry them. */
    private final NetLinks links = new NetLinks();

    /** The order hosts are ticked in, rebuilt whenever the set changes. */
    private @Nullable Hosted[] order;

    /** Server ticks this registry has run. */
    private long ticks;

    /** The incarnation the next computer new to this registry is given. */
    private long nextIncarnation = 1;

    /** {@code pool} sends poolable hosts through {@link KernelPool}; it starts from
     *  {@link KernelPool#ENABLED}. */
    boolean sleep = true;
    boolean pool = KernelPool.ENABLED;

    /** Chunks loaded lately, each as {due tick, level, chunk}, waiting for
     *  {@link #checkOrphans}. */
    private final List<Object[]> loadedChunks = new ArrayList<>();

    public KernelRegistry(@Nullable MinecraftServer server) {
        this.server = server;
    }

    /** The server's registry, created if there is none yet. */
    public static KernelRegistry of(MinecraftServer server) {
        // computeIfAbsent builds the registry through TYPE's factory when none is stored yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The server's registry, or null if there is none (or no overworld). */
    public static @Nullable KernelRegistry existing(MinecraftServer server) {
        var overworld = server.overworld();
        return overworld == null ? null : overworld.getDataStorage().get(TYPE);
    }

    /** A host that runs on its own, outside any registry: only its view is set. */
    public static <H extends Hosted> H alone(H host, BlockEntity be) {
        // The registry is left null, so joined() is false for this host.
        host.view = be;
        return host;
    }

    /** True if {@code host} is registered. */
    public static boolean joined(Hosted host) {
        return host.registry != null;
    }

    /** Where computer blocks read their electric power; {@link PowerFeed#NONE}
     *  until one is set. */
    private static PowerFeed feed = PowerFeed.NONE;

    public static void setPowerFeed(PowerFeed f) {
        // Null becomes NONE, so feed is never null, and feeding() can compare by identity.
        feed = f == null ? PowerFeed.NONE : f;
    }

    /** True if a power feed is set. */
    boolean feeding() {
        return feed != PowerFeed.NONE;
    }

    /** What the power feed delivers to {@code h} this tick, or null without a feed
     *  or a placed host. */
    @Nullable ElectricSupply feed(Hosted h) {
        // The tick passed on is this registry's tick count, not world time.
        return feed == PowerFeed.NONE || h.dimension == null ? null
                : feed.supply(h.dimension, h.pos, ticks);
    }

    public long ticks() {
        return ticks;
    }

    public NetLinks links() {
        return links;
    }

    public @Nullable MinecraftServer server() {
        return server;
    }

    /** The overworld, or null for a registry without a server. */
    @Nullable ServerLevel overworld() {
        return server == null ? null : server.overworld();
    }

    /** The overworld's clock time, or zero without one. */
    long dayTime() {
        var o = overworld();
        return o == null ? 0 : o.getOverworldClockTime();
    }

    public List<Hosted> hosts() {
        // A copy, so callers may iterate while hosts are added or dropped.
        return List.copyOf(hosts.values());
    }

    public @Nullable Hosted host(String key) {
        return hosts.get(key);
    }

    public @Nullable Hosted host(ResourceKey<Level> level, BlockPos pos) {
        return hosts.get(Hosted.keyOf(level, pos));
    }

    /** A block entity has loaded {@code local} from its own save. Returns the host
     *  it should use from now on: the one already registered at its place when that
     *  is the same computer, otherwise {@code local}, now registered. */
    @SuppressWarnings("unchecked")
    public <H extends Hosted> H attach(BlockEntity be, H local) {
        // The block entity must be in a ServerLevel, or this cast throws.
        var level = (ServerLevel) be.getLevel();
        var key = Hosted.keyOf(level.dimension(), be.getBlockPos());
        var there = hosts.get(key);
        if (there == local) {
            // The same host reconnecting; only a new block entity moves the view.
            if (local.view != be) {
                local.settle();
                local.attachView(be);
            }
            return local;
        }
        // Reuse requires the same host class and the same nonzero incarnation.
        if (there != null && there.getClass() == local.getClass()
                // Zero is no incarnation, so it never matches.
                && there.incarnation != 0
                && there.incarnation == local.incarnation
                // A copy read from disk that is older than the block's own save is
                // not trusted over the block.
                && !(there.fromDisk && local.savedAt > there.savedAt)) {
            there.settle();
            // Once a block entity has taken the disk copy, later attaches no longer weigh its
            // savedAt.
            there.fromDisk = false;
            there.attachView(be);
            setDirty();
            return (H) there;
        }
        if (there != null) {
            LOGGER.info("Computer {}: {}; it starts from its block's own save", key,
                    there.incarnation != local.incarnation ? "the block there is a new one"
                            : "its block was saved after the server's copy (a crash between saves?)");
            // drop stops the old host and forgets its cables, so local starts with no links.
            drop(there);
        }
        local.registry = this;
        local.place(level.dimension(), be.getBlockPos(), facing(be));
        if (local.incarnation == 0) {
            // A computer new to this registry draws the next incarnation.
            local.incarnation = nextIncarnation++;
        }
        local.fromDisk = false;
        // The host's clock starts at the current tick, and its first wake is the next tick.
        local.applied = ticks;
        local.slot = ticks;
        local.wakeAt = ticks + 1;
        local.joined();
        local.attachView(be);
        hosts.put(key, local);
        // A null order makes the next tick rebuild it from the sorted map.
        order = null;
        setDirty();
        return local;
    }

    /** Register a host with no block entity at {@code pos}, facing north. */
    void adopt(Hosted host, ResourceKey<Level> dimension, BlockPos pos) {
        // Unlike attach, this does not call setDirty; the next tick does so while any host is
        // registered.
        host.registry = this;
        host.view = null;
        host.place(dimension, pos, Direction.NORTH);
        if (host.incarnation == 0) {
            host.incarnation = nextIncarnation++;
        }
        host.applied = ticks;
        host.slot = ticks;
        host.wakeAt = ticks + 1;
        host.joined();
        hosts.put(host.key, host);
        order = null;
    }

    /** The block entity unloads: the host lets go of it and stays registered. */
    public void detach(BlockEntity be, Hosted host) {
        // Only the block entity currently holding the host can detach it. A stale one, already
        // replaced by a newer view, does nothing.
        if (host.registry == this && host.view == be) {
            host.settle();
            host.detachView();
            setDirty();
        }
    }

    /** The block is removed: its host stops and leaves the registry. */
    public void remove(BlockEntity be, Hosted host) {
        // The map entry must also be this host, so a host already replaced under its key is not
        // dropped.
        if (host.registry == this && host.view == be && hosts.get(host.key) == host) {
            drop(host);
        }
    }

    private void drop(Hosted host) {
        // The host is stopped and its cables are forgotten before it leaves the map. Clearing
        // registry makes joined() false.
        host.destroy();
        for (Nic card : host.cards()) {
            links.forget(card);
        }
        hosts.remove(host.key);
        host.registry = null;
        host.view = null;
        order = null;
        setDirty();
    }

    private static Direction facing(BlockEntity be) {
        BlockState state = be.getBlockState();
        // A block without a horizontal facing counts as facing north.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }

    /** A level is going: its hosts let go of their block entities and stay
     *  registered. */
    public void levelGone(ServerLevel level) {
        for (var h : hosts.values()) {
            if (h.view != null && h.view.getLevel() == level) {
                h.settle();
                h.detachView();
            }
        }
        setDirty();
    }

    public void chunkLoaded(ServerLevel level, ChunkPos pos) {
        // A chunk loaded at tick 100 is due at 103. It is checked on the tick whose count reaches
        // 103, after that tick's turns.
        loadedChunks.add(new Object[] {ticks + ORPHAN_CHECK_DELAY, level, pos});
    }

    /** Stop view-less hosts whose chunk has loaded without their block. */
    private void checkOrphans() {
        if (loadedChunks.isEmpty()) {
            return;
        }
        List<Object[]> due = new ArrayList<>();
        loadedChunks.removeIf(entry -> {
            // Entries not yet due stay for a later tick.
            if ((long) entry[0] > ticks) {
                return false;
            }
            due.add(entry);
            return true;
        });
        if (due.isEmpty()) {
            return;
        }
        Set<String> chunks = new HashSet<>();
        Map<String, ServerLevel> levels = new HashMap<>();
        for (var e : due) {
            var l = (ServerLevel) e[1];
            var c = (ChunkPos) e[2];
            // The key is the dimension plus the packed chunk, the same form built for hosts below.
            var k = l.dimension().identifier() + "#" + c.pack();
            chunks.add(k);
            levels.put(k, l);
        }
        // A copy, because drop removes from hosts.
        for (var h : List.copyOf(hosts.values())) {
            // Hosts with a view still have their block; unplaced hosts have no chunk to check.
            if (h.view != null || h.dimension == null) {
                continue;
            }
            var k = h.dimension.identifier() + "#" + ChunkPos.containing(h.pos).pack();
            var l = levels.get(k);
            // Only chunks due this round count, and the host's own position must be loaded.
            if (l == null || !l.isLoaded(h.pos)) {
                continue;
            }
            // The chunk is loaded; without a live block entity there, the host is gone.
            var be = l.getBlockEntity(h.pos);
            if (be != null && !be.isRemoved()) {
                continue;
            }
            LOGGER.info("Computer {}: its block is gone; it stops", h.key);
            drop(h);
        }
    }

    /** One server tick: every registered host takes its turn. */
    public void tick() {
        ticks++;
        if (order == null) {
            // Built from the sorted map, so the order is the same on every run. Hosts dropped
            // mid-tick stay in the array and are skipped by the registry check.
            order = hosts.values().toArray(new Hosted[0]);
        }
        // With the pool on and enough poolable hosts, those run in parallel first;
        // the rest take their turn here on the server thread.
        Set<Hosted> pooled = Set.of();
        if (pool) {
            List<Hosted> batch = new ArrayList<>();
            for (var h : order) {
                // Pooled hosts are chosen before any turn on the server thread runs.
                if (h.registry == this && h.poolable(ticks)) {
                    batch.add(h);
                }
            }
            // With fewer than MIN_BATCH poolable hosts, all of them take their turn below on the
            // server thread.
            if (batch.size() >= KernelPool.MIN_BATCH) {
                KernelPool.run(batch, ticks);
                // An identity set, so any equals or hashCode on Hosted cannot make a host be
                // skipped or run twice.
                pooled = Collections.newSetFromMap(new IdentityHashMap<>());
                pooled.addAll(batch);
            }
        }
        for (var h : order) {
            if (h.registry == this && !pooled.contains(h)) {
                turn(h, ticks);
            }
        }
        // Every twenty ticks, the cables of loaded hosts' cards are refreshed.
        if (ticks % 20 == 0) {
            for (var h : hosts.values()) {
                if (h.loaded()) {
                    for (var card : h.cards()) {
                        links.refresh(card);
                    }
                }
            }
        }
        // Orphans are checked after this tick's turns, so a host dropped here misses nothing of
        // the current tick.
        checkOrphans();
        if (!hosts.isEmpty()) {
            // Marked dirty every tick while any host exists, so every world save writes the
            // registry.
            setDirty();
        }
    }

    /** Save an unloaded host and load it back into a fresh one, keeping its place,
     *  its clock and its cables. */
    public Hosted roundTrip(String key) {
        var old = hosts.get(key);
        if (old == null) {
            throw new IllegalArgumentException("no computer " + key);
        }
        if (old.view != null) {
            throw new IllegalStateException(key + " is loaded: its block entity holds it");
        }
        // Pending work is settled before the save, as in write.
        old.settle();
        var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries());
        old.save(out, true);
        var tag = out.buildResult();
        // The cables are remembered by card id, to be joined again on the fresh host.
        Map<String, List<Nic>> linked = new HashMap<>();
        for (var c : old.cards()) {
            if (c.id() != null) {
                linked.put(c.id(), links.of(c));
            }
        }
        drop(old);
        var fresh = create(old.kind());
        // The registry is set before load, the same order readFrom keeps.
        fresh.registry = this;
        fresh.load(TagValueInput.create(ProblemReporter.DISCARDING, registries(), tag), true);
        fresh.savedAt = ticks;
        fresh.fromDisk = true;
        // The fresh host keeps the old one's clock.
        fresh.applied = old.slot;
        fresh.slot = old.slot;
        fresh.wakeAt = old.slot + 1;
        hosts.put(key, fresh);
        order = null;
        for (var c : fresh.cards()) {
            var id = c.id();
            if (id == null) {
                continue;
            }
            for (var other : linked.getOrDefault(id, List.of())) {
                links.link(c, other);
            }
        }
        setDirty();
        return fresh;
    }

    /** One host's turn, the same whether pooled or not. A host that throws is
     *  switched off, so a fault in one computer never reaches the server. */
    static void turn(Hosted h, long now) {
        try {
            // This can run on a pool thread. Only runtime exceptions are caught; errors propagate.
            h.pass(now);
        } catch (RuntimeException e) {
            LOGGER.error("Computer {} failed a tick; it is switched off", h.key, e);
            for (var kernel : h.kernels()) {
                // Every kernel of the failing host is powered off, not only the one that threw.
                kernel.setPowered(false);
            }
        }
    }

    /** Settle every host's pending work. */
    public void settleAll() {
        for (var h : hosts.values()) {
            h.settle();
        }
    }

    /** The server's registries, needed for saving and loading. */
    private HolderLookup.Provider registries() {
        if (server == null) {
            // A registry without a server can neither save nor load.
            throw new IllegalStateException("a registry outside a server has nothing to save with");
        }
        return server.registryAccess();
    }

    private static Codec<KernelRegistry> codec(@Nullable MinecraftServer server) {
        return CompoundTag.CODEC.xmap(tag -> read(server, tag), KernelRegistry::write);
    }

    /** The saved form of every computer, as a tag: {@link #writeTo} over a tag
     *  output. */
    CompoundTag write() {
        // hosts are settled before they are written
        settleAll();
        var out = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, registries());
        writeTo(out);
        return out.buildResult();
    }

    /** Hosts as their own saved forms, cables as the card id pairs they join. */
    void writeTo(ValueOutput out) {
        out.putInt("Version", VERSION);
        out.putLong("Ticks", ticks);
        out.putLong("NextIncarnation", nextIncarnation);
        var list = out.childrenList("Hosts");
        for (var h : hosts.values()) {
            var o = list.addChild();
            try {
                h.save(o, true);
                // SavedAt is the registry tick at save time; attach compares it with the block's
                // own savedAt.
                o.putLong("SavedAt", ticks);
            } catch (RuntimeException e) {
                // One host failing to save is left out; the rest are saved.
                LOGGER.error("Computer {} could not be saved; it boots from its block after a restart", h.key, e);
                // The half-written child is removed, so the list holds only whole hosts.
                list.discardLast();
            }
        }
        var pairs = out.childrenList("Links");
        for (var a : links.cards()) {
            for (var b : links.of(a)) {
                // Each link is seen from both of its cards but written once, with the lower id as
                // A. A card without an id has no saved links.
                if (a.id() != null && b.id() != null && a.id().compareTo(b.id()) < 0) {
                    var p = pairs.addChild();
                    p.putString("A", a.id());
                    p.putString("B", b.id());
                }
            }
        }
    }

    /** Read the saved form; one that cannot be read gives an empty registry. */
    static KernelRegistry read(@Nullable MinecraftServer server, CompoundTag tag) {
        var r = new KernelRegistry(server);
        try {
            r.readFrom(TagValueInput.create(ProblemReporter.DISCARDING, r.registries(), tag));
            return r;
        } catch (RuntimeException e) {
            LOGGER.error("The saved computers could not be read; each boots from its block", e);
            return new KernelRegistry(server);
        }
    }

    void readFrom(ValueInput in) {
        ticks = in.getLongOr("Ticks", 0);
        // At least 1, because 0 means no incarnation.
        nextIncarnation = Math.max(1, in.getLongOr("NextIncarnation", 1));
        for (var h : in.childrenListOrEmpty("Hosts")) {
            // A missing or unknown Kind skips the entry, and that computer boots from its block.
            var host = create(h.getStringOr("Kind", ""));
            if (host == null) {
                continue;
            }
            // The registry is set before load.
            host.registry = this;
            try {
                host.load(h, true);
            } catch (RuntimeException e) {
                LOGGER.error("Computer {} could not be restored; it boots from its block", h.getStringOr("Key", "?"), e);
                continue;
            }
            // A host that loaded without a key cannot be registered, so it is skipped.
            if (host.key.isEmpty()) {
                continue;
            }
            // Without SavedAt, the host counts as saved at the loaded tick.
            host.savedAt = h.getLongOr("SavedAt", ticks);
            host.fromDisk = true;
            // The host's clock starts again from the registry's current tick.
            host.applied = ticks;
            host.slot = ticks;
            host.wakeAt = ticks + 1;
            hosts.put(host.key, host);
        }
        // The cables come back over the hosts' own cards, matched by id.
        Map<String, Nic> cards = new HashMap<>();
        for (var h : hosts.values()) {
            for (var card : h.cards()) {
                if (card.id() != null) {
                    // If two cards share an id, the later one wins.
                    cards.put(card.id(), card);
                }
            }
        }
        for (var p : in.childrenListOrEmpty("Links")) {
            var a = cards.get(p.getStringOr("A", ""));
            var b = cards.get(p.getStringOr("B", ""));
            // A pair naming an unknown card is dropped.
            if (a != null && b != null) {
                links.link(a, b);
            }
        }
        order = null;
    }

    private static @Nullable Hosted create(String kind) {
        Hosted hosted;
        switch (kind) {
            case "terminal" -> hosted = new HostedTerminal(true);
            case "router" -> hosted = new HostedRouter();
            case "rack" -> hosted = new HostedRack();
            case "exchange" -> hosted = new HostedExchange();
            default -> hosted = null;
        }
        return hosted;
    }
}
