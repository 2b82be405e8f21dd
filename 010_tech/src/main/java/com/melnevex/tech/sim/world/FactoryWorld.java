package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.ConstantPowerNet;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.GameCatalog;
import com.melnevex.tech.sim.Inventory;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The model's bridge to the running server: binds machine views to their nodes, keeps the shared clock and advances
 * the model every tick. One per server. */
public final class FactoryWorld {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Off when started with -Dhardhoof.factory=off. */
    public static final boolean ENABLED =
            !"off".equalsIgnoreCase(System.getProperty("melnevex.factory", "on"));

    private static @Nullable FactoryWorld current;

    private final MinecraftServer server;
    private final FactoryData data;
    private GameCatalog catalog;
    private long now;
    /** Each machine's site, by dimension and position. Entries drop when their node is taken. */
    private final Map<String, Long2ObjectOpenHashMap<Site>> index = new HashMap<>();
    /** The bound view of each node, by dimension and position. */
    private final Map<String, Long2ObjectOpenHashMap<FactoryView>> views = new HashMap<>();
    private final PowerTopology topology;
    /** Bumped on every change to which nodes and sites the model holds. */
    private long version;

    private FactoryWorld(MinecraftServer server, FactoryData data) {
        this.server = server;
        this.data = data;
        this.catalog = (GameCatalog) data.model().catalog();
        // Continue from the latest saved site clock; with no sites, start at the overworld's game time.
        long saved = Long.MIN_VALUE;
        for (Site site : data.model().sites()) saved = Math.max(saved, site.now());
        this.now = saved != Long.MIN_VALUE ? saved : server.overworld().getGameTime();
        this.topology = new PowerTopology(this);
        // Index the loaded sites and give every wire net the ports of its dimension.
        for (String dim : data.model().dimensions()) {
            for (Site site : data.model().sites(dim)) {
                indexSite(dim, site);
                // Ports are given at load because wire nets are not saved with their reach into
                // the world.
                if (site.power() instanceof WireNet wire) wire.reach(ports(dim, wire));
            }
        }
        for (ServerLevel level : server.getAllLevels()) topology.listen(level);
    }

    /** Get (or open) the world for this server, replacing a world left over from another server. */
    public static @Nullable FactoryWorld of(MinecraftServer server) {
        if (!ENABLED) return null;
        FactoryWorld world = current;
        // A world from an earlier server in the same process fails the identity check and is
        // replaced here.
        if (world != null && world.server == server) return world;
        ServerLevel overworld = server.overworld();
        // The overworld can be absent early in startup; nothing is opened then and a later call
        // tries again.
        if (overworld == null) return null;
        world = new FactoryWorld(server, overworld.getDataStorage().computeIfAbsent(FactoryData.TYPE));
        current = world;
        return world;
    }

    public static @Nullable FactoryWorld current(MinecraftServer server) {
        FactoryWorld world = current;
        return world != null && world.server == server ? world : null;
    }

    static void stopped(MinecraftServer server) {
        if (current != null && current.server == server) current = null;
    }

    public FactoryModel model() {
        return data.model();
    }

    public MinecraftServer server() {
        return server;
    }

    /** The shared clock, in ticks. */
    public long now() {
        return now;
    }

    long version() {
        return version;
    }

    void touch() {
        version++;
    }

    public ItemKeys keys() {
        return Objects.requireNonNull(catalog.keys());
    }

    public static String dimension(Level level) {
        return level.dimension().identifier().toString();
    }

    /** Advance the model, then refresh every bound view. */
    public void tick() {
        advanceModel();
        showViews();
    }

    /** Apply pending topology changes, then advance the model to one past the overworld's game time. */
    public void advanceModel() {
        topology.apply();
        // Catch up only: the clock never moves backwards.
        long target = server.overworld().getGameTime() + 1L;
        // If game time went backwards, no advance happens until it passes the saved clock again.
        if (target > now) {
            data.model().advance(target);
            now = target;
        }
    }

    /** Scratch copy of a dimension's views, so sync and show may change the map while it is walked. */
    private FactoryView[] shown = new FactoryView[16];

    public void showViews() {
        for (Long2ObjectOpenHashMap<FactoryView> dim : views.values()) {
            int n = dim.size();
            // Grows at least double to avoid reallocating each time a dimension gains one view.
            if (shown.length < n) shown = new FactoryView[Math.max(n, shown.length * 2)];
            int i = 0;
            for (FactoryView view : dim.values()) shown[i++] = view;
            for (int j = 0; j < n; j++) {
                FactoryView view = shown[j];
                // Cleared as it is read so the scratch array holds no views after the pass.
                shown[j] = null;
                // Views unbound by an earlier sync or show in the same pass are skipped.
                if (!view.factoryLink().bound()) continue;
                view.sync();
                view.show();
            }
        }
    }

    /** While false, views that load are marked world-run and never bound. */
    private static volatile boolean binding = true;

    public static void binding(boolean on) {
        binding = on;
    }

    /** Datapacks reloaded: build a new catalog and hand it to the model. */
    void reloaded() {
        catalog = FactoryData.catalog(server);
        data.model().catalog(catalog);
    }

    /** A view loaded: bind it to the node at its position, or make a new node in a new site for it. A node the view
     * cannot show, or one in a frozen site, is taken out of the model first. */
    void bind(ServerLevel level, FactoryView view) {
        String dim = dimension(level);
        long key = view.blockEntity().getBlockPos().asLong();
        FactoryLink link = view.factoryLink();
        // Once marked, the flag stays until cleared() is called, so the view stays unbound even
        // after binding turns back on.
        if (!binding) link.worldRun = true;
        if (!link.bound() && !link.worldRun) {
            Site site = site(dim, key);
            Node node = site == null ? null : site.node(key);
            // A node left over from another block type, or one in a frozen site, cannot be bound
            // and is discarded.
            if (node != null && (!view.shows(node) || site.frozen())) {
                // A node in a frozen site is synced into the view once before it goes.
                if (site.frozen() && view.shows(node)) {
                    // The view reads the frozen node's state once, then is detached again before
                    // the node is taken.
                    attach(dim, view, node);
                    view.sync();
                    unbind(view);
                }
                take(dim, site, key);
                view.unbound();
                node = null;
                site = null;
            }
            if (node == null) {
                // A wired view the world already powers gets no node.
                if (view.wired() && topology.worldWired(level, view)) return;
                node = view.makeNode(key, keys(), catalog);
                site = newSite(dim, view.wired());
                site.add(node);
                // Indexed before attach so site lookups at this position find the new site.
                index(dim).put(key, site);
                touch();
                // A new wired machine has the topology read its block.
                if (view.wired())
                    topology.dirty(level, view.blockEntity().getBlockPos());
            }
            attach(dim, view, node);
            view.sync();
            view.show();
            return;
        }
    }

    private void attach(String dim, FactoryView view, Node node) {
        int slots = node instanceof Inventory inv ? inv.size() : 0;
        view.factoryLink().attach(this, dim, node, slots);
        // Keyed by node key, which is the block position, matching the lookup in unbind.
        views.computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>()).put(node.key(), view);
    }

    /** Detach the view; its node stays in the model. */
    void unbind(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        if (dim != null) {
            Long2ObjectOpenHashMap<FactoryView> shown = views.get(dim);
            // Removed only if this exact view is registered, so a newer view at the same position
            // is not dropped.
            if (shown != null && shown.get(view.blockEntity().getBlockPos().asLong()) == view)
                shown.remove(view.blockEntity().getBlockPos().asLong());
        }
        link.detach();
    }

    /** The block was removed: sync the view, take its node out of the model, and have the topology re-read a wired
     * block. An unbound view is only detached. */
    void remove(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        if (dim != null && link.bound()) {
            view.sync();
            long key = view.blockEntity().getBlockPos().asLong();
            Site site = link.site();
            // Unbound before the node is taken so the link never points at a node outside the
            // model.
            unbind(view);
            view.unbound();
            if (site != null) take(dim, site, key);
            // Done after taking the node so the topology re-reads the block without it.
            if (view.wired() && view.blockEntity().getLevel() instanceof ServerLevel level)
                topology.dirty(level, view.blockEntity().getBlockPos());
            return;
        }
        unbind(view);
    }

    /** Like remove, but without the topology update, and a view that is not bound is left alone. */
    void handBack(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        if (dim != null && link.bound()) {
            view.sync(); // read the node once more before it goes
            long key = view.blockEntity().getBlockPos().asLong();
            Site site = link.site();
            unbind(view);
            view.unbound();
            if (site != null) take(dim, site, key);
            return;
        }
    }

    /** Replace the view's node in its site with a fresh one made from the block. */
    void reseed(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        Site site = link.site();
        if (dim == null || site == null) return;
        long key = view.blockEntity().getBlockPos().asLong();
        // Version bumps before the swap since the node set changes even though the site stays.
        touch();
        site.remove(key);
        Node newNode = view.makeNode(key, keys(), catalog);
        site.add(newNode);
        attach(dim, view, newNode);
        view.sync();
    }

    /** Remove a node from its site and the index, and the site from the model once it is empty. */
    void take(String dim, Site site, long key) {
        touch();
        site.remove(key);
        Long2ObjectOpenHashMap<Site> sites = index.get(dim);
        // Only removed if it still points at this site, so an index entry a newer site took over
        // survives.
        if (sites != null && sites.get(key) == site) sites.remove(key);
        // Empty sites are dropped from the model so they are not saved.
        if (site.nodes().isEmpty()) data.model().remove(dim, site.id());
    }

    Long2ObjectOpenHashMap<Site> index(String dim) {
        return index.computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>());
    }

    @Nullable Site site(String dim, long key) {
        Long2ObjectOpenHashMap<Site> sites = index.get(dim);
        return sites == null ? null : sites.get(key);
    }

    @Nullable FactoryView view(String dim, long key) {
        Long2ObjectOpenHashMap<FactoryView> shown = views.get(dim);
        return shown == null ? null : shown.get(key);
    }

    GameCatalog catalog() {
        return catalog;
    }

    Site newSite(String dim, boolean wired) {
        Site site = new Site(data.model().newId(), catalog, wired ? new WireNet() : new ConstantPowerNet(0L), now);
        if (site.power() instanceof WireNet wire) wire.reach(ports(dim, wire));
        data.model().add(dim, site);
        return site;
    }

    /** Chart a site that arrived from the model rather than being built here: its nodes become findable. */
    void indexSite(String dim, Site site) {
        Long2ObjectOpenHashMap<Site> sites = index(dim);
        for (Node node : site.nodes()) sites.put(node.key(), site);
    }

    /** The ports a wire net reaches, in the dimension its site belongs to. */
    WireNet.Ports ports(String dim, WireNet wire) {
        // The dimension string came from dimension(), so parse reverses that same identifier form.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim));
        return new WorldPorts(server, key).on(wire);
    }

    /** A level loaded: the topology listens to it. */
    void levelLoaded(ServerLevel level) {
        topology.listen(level);
    }

    /** A level is unloading: every view in it is unbound; the nodes stay in the model. */
    void levelUnloaded(ServerLevel level) {
        Long2ObjectOpenHashMap<FactoryView> shown = views.get(dimension(level));
        if (shown == null) return;
        // Copied first because unbind removes entries from the map being walked.
        for (FactoryView view : shown.values().toArray(FactoryView[]::new)) {
            if (view.blockEntity().getLevel() == level) unbind(view);
        }
    }

    /** Writes the bytes of an unreadable model into the world's data folder, under a timestamped name. */
    static void keepUnreadable(MinecraftServer server, byte[] bytes) {
        try {
            Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data");
            Files.createDirectories(dir);
            // The millisecond stamp keeps earlier kept copies from being overwritten.
            Path file = dir.resolve("melnevex_tech_factory_model.unreadable-" + System.currentTimeMillis() + ".bin");
            Files.write(file, bytes);
            LOGGER.error("Hard Hoof: kept the unreadable factory model as {}", file);
        } catch (IOException e) {
            LOGGER.error("Hard Hoof: could not keep the unreadable factory model", e);
        }
    }

    /** Every bound view, across all dimensions. */
    public List<FactoryView> views() {
        List<FactoryView> out = new ArrayList<>();
        for (Long2ObjectOpenHashMap<FactoryView> dim : views.values()) out.addAll(dim.values());
        return out;
    }

    /** The site of the node at a block position, or null. */
    public @Nullable Site siteAt(Level level, BlockPos pos) {
        return site(dimension(level), pos.asLong());
    }
}
