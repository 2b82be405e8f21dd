package com.melnevex.tech.sim.world;

import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricNode;
import com.melnevex.tech.electricity.ElectricSource;
import com.melnevex.tech.electricity.ElectricStorage;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electricity.PowerNet;
import com.melnevex.tech.electricity.WireGauge;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.sim.Bank;
import com.melnevex.tech.sim.Generator;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Grouping for wired factories, from what is actually in the world.
 *
 * <p>An electrical net is the wire blocks that touch each other and the machines at their ends. Two farms on
 * their own wires are two nets, however close their blocks sit.
 *
 * <p><b>The rule:</b> an edit marks its blocks dirty; the next tick explores outward from each and rebuilds the
 * net it found. A dirty block whose surroundings still match what the nets know skips the rebuild.
 */
final class PowerTopology {

    /** Upper bound on the blocks one exploration collects. */
    static final int MAX_POSITIONS = 4096;

    /**
     * Edits are queued per dimension and drained in insertion order on the next apply(), so a
     * burst of edits to one block costs one rebuild.
     */
    private final FactoryWorld world;
    private final Map<ResourceKey<Level>, LongLinkedOpenHashSet> dirty = new LinkedHashMap<>();
    /**
     * Chunks reported by the grid listener, checked at the start of apply() for power sources that
     * sit next to known wiring.
     */
    private final Map<ResourceKey<Level>, LongLinkedOpenHashSet> loadedChunks = new LinkedHashMap<>();
    /**
     * Weak keys let an unloaded level drop out of this set instead of being held alive by it; each
     * level gets exactly one Listener.
     */
    private final Set<ServerLevel> listening = Collections.newSetFromMap(new WeakHashMap<>());

    PowerTopology(FactoryWorld world) {
        this.world = world;
    }

    /** Subscribe to the level's changes. Idempotent. */
    void listen(ServerLevel level) {
        if (listening.add(level)) {
            GridManager.of(level).attach(Listener.class, () -> new Listener(this, level));
        }
    }

    /** Mark blocks changed — the next tick rebuilds whatever wiring they belonged to. */
    void dirty(ServerLevel level, BlockPos pos) {
        listen(level);
        dirty.computeIfAbsent(level.dimension(), $ -> new LongLinkedOpenHashSet()).add(pos.asLong());
    }

    /** Per-level change listener. */
    static final class Listener implements GridManager.Listener {
        private final PowerTopology topology;
        private final ServerLevel level;

        Listener(PowerTopology topology, ServerLevel level) {
            this.topology = topology;
            this.level = level;
        }

        /**
         * Writes straight into the dirty map without calling listen(), since this listener only
         * exists once listen() has run; reach is ignored and only the reported block is marked.
         */
        @Override public void blocksChanged(BlockPos pos, int reach) {
            topology.dirty.computeIfAbsent(level.dimension(), $ -> new LongLinkedOpenHashSet()).add(pos.asLong());
        }

        @Override public void chunkChanged(net.minecraft.world.level.ChunkPos chunk) {
            topology.loadedChunks.computeIfAbsent(level.dimension(), $ -> new LongLinkedOpenHashSet())
                    .add(chunk.pack());
        }
    }

    /** A wire block as read from the world. */
    private record WireBlock(int color, int gauge) {
    }

    /** The electric role of a block on a net. */
    private enum Role { MACHINE, PORT_LOAD, PORT_SOURCE }

    /**
     * For MACHINE, terminals is the declared side mask and feed is -1; for ports, feed is the 3D
     * data value of the first side found touching a wire.
     */
    private record Machine(Role role, int terminals, int feed) {
    }

    /**
     * A snapshot of what the model's wire nets hold for one dimension, plus live block reads.
     * Positions in unloaded chunks fall back to the snapshot, so an unloaded chunk never splits a
     * net.
     */
    final class Look {
        final ServerLevel level;
        final String dim;
        /** What the nets already merged believe — positions whose chunks are unloaded are read from here. */
        final Long2ObjectOpenHashMap<WireBlock> knownWires = new Long2ObjectOpenHashMap<>();
        /**
         * Known positions map to the terminal mask of machines, and to the feed side of port loads
         * in knownPorts.
         */
        final Long2IntOpenHashMap knownMachines = new Long2IntOpenHashMap();
        final Long2IntOpenHashMap knownPorts = new Long2IntOpenHashMap();

        Look(ServerLevel level) {
            this.level = level;
            this.dim = FactoryWorld.dimension(level);
            for (Site site : world.model().sites(dim)) {
                if (site.power() instanceof WireNet net) {
                    for (WireNet.Wire w : net.wires()) knownWires.put(w.pos(), new WireBlock(w.color(), w.gauge()));
                    net.terminals().forEach(knownMachines::put);
                    net.portLoads().forEach(knownPorts::put);
                }
            }
        }

        boolean inBounds(BlockPos pos) {
            return level.isInValidBounds(pos);
        }

        boolean loaded(BlockPos pos) {
            return level.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }

        @Nullable WireBlock wire(BlockPos pos) {
            if (!inBounds(pos)) return null;
            // An unloaded wire is only as good as the model's memory of it; a wire the model never
            // saw reads as absent.
            if (!loaded(pos)) return knownWires.get(pos.asLong());
            BlockState state = level.getBlockState(pos);
            if (!state.is(ElectricityContent.COPPER_WIRE.get())) return null;
            return new WireBlock(state.getValue(CopperWireBlock.COLOR).getId(), state.getValue(CopperWireBlock.GAUGE));
        }

        /**
         * The electric role of the block at {@code pos}: a wired factory block with a terminal on a wire, or a
         * block with an electric node whose side touches a wire.
         */
        @Nullable Machine machine(BlockPos pos) {
            if (!inBounds(pos)) return null;
            if (!loaded(pos)) {
                long key = pos.asLong();
                if (knownMachines.containsKey(key)) return new Machine(Role.MACHINE, knownMachines.get(key), -1);
                if (knownPorts.containsKey(key)) {
                    int side = knownPorts.get(key);
                    // A remembered port is always rebuilt as a load fed from its recorded side,
                    // with just that side in its terminal mask. Remembered sources are not kept,
                    // so an unloaded source port reads as a load.
                    return new Machine(Role.PORT_LOAD, 1 << side, side);
                }
                return null;
            }
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) return null;
            // A wired factory block declares its own terminals; no capability scan.
            if (be instanceof FactoryView view && view.wired()) {
                int terminals = view.terminals();
                // A wired factory block with no terminal on a wire has no role, even though it
                // declares terminals.
                return touchesWire(pos, terminals) ? new Machine(Role.MACHINE, terminals, -1) : null;
            }
            int terminals = 0;
            int feed = -1;
            Role role = null;
            for (Direction side : Direction.values()) {
                ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, pos, side);
                if (node == null) continue;
                terminals |= 1 << side.get3DDataValue();
                // Only the first side with a wire decides feed and role. Later node sides still
                // add to the terminal mask but never change the role.
                if (feed < 0 && wire(pos.relative(side)) != null) {
                    feed = side.get3DDataValue();
                    // Storage also counts as a source here, but is treated as a load so that banks
                    // do not mark a group as driven.
                    role = node instanceof ElectricSource && !(node instanceof ElectricStorage)
                            ? Role.PORT_SOURCE : Role.PORT_LOAD;
                }
            }
            return feed < 0 ? null : new Machine(role, terminals, feed);
        }

        private boolean touchesWire(BlockPos pos, int terminals) {
            for (Direction side : Direction.values()) {
                if ((terminals & (1 << side.get3DDataValue())) != 0 && wire(pos.relative(side)) != null) return true;
            }
            return false;
        }

        /** The lowest capacity and the highest accumulated resistance of the cabling reachable from {@code pos}. */
        PowerNet.Wiring wiringFrom(BlockPos pos) {
            // Each step carries the resistance summed along its path and the colour of the wire it
            // came from; -1 means it started beside the origin block.
            record Step(BlockPos pos, int resistance, int from) { }
            ArrayDeque<Step> queue = new ArrayDeque<>();
            LongOpenHashSet seen = new LongOpenHashSet();
            int capacity = Integer.MAX_VALUE;
            int maxResistance = 0;
            for (Direction d : Direction.values()) queue.add(new Step(pos.relative(d), 0, -1));
            // The 1024 cap bounds the scan on large cabling. Because the check runs before each
            // step, seen can end slightly over the cap.
            while (!queue.isEmpty() && seen.size() < 1024) {
                Step step = queue.removeFirst();
                if (!inBounds(step.pos)) continue;
                WireBlock wire = wire(step.pos);
                if (wire == null) {
                    // Non-wire neighbours are marked seen so they are not read again, but they
                    // stop the flood.
                    seen.add(step.pos.asLong());
                    continue;
                }
                // Colour is checked before the seen check, so a wire first reached from a colour
                // that does not connect can still be entered later by a matching path.
                if (step.from >= 0 && !CopperWireBlock.colorsConnect(
                        DyeColor.byId(step.from), DyeColor.byId(wire.color))) continue;
                if (!seen.add(step.pos.asLong())) continue;
                WireGauge gauge = WireGauge.fromTier(wire.gauge);
                capacity = Math.min(capacity, gauge.capacityMilliamps);
                // Resistance saturates at 1,000,000 milliohms. For example, 20 blocks at 50
                // milliohms each give 1000, and each branch keeps its own running sum.
                int next = Math.min(1000000,
                        step.resistance + gauge.resistanceMilliohmsPerBlock);
                maxResistance = Math.max(maxResistance, next);
                for (Direction d : Direction.values()) queue.addLast(new Step(step.pos.relative(d), next, wire.color));
            }
            // With no wire reached, capacity stays at MAX_VALUE and is reported as 0.
            return new PowerNet.Wiring(capacity == Integer.MAX_VALUE ? 0 : capacity, maxResistance);
        }
    }

    /** The rule's answer for one seed: the wires it flooded and the machines at their ends. */
    private static final class Joined {
        /**
         * Sorted keys give settle() a stable order for wires, ports and terminals across rebuilds,
         * so sameShape can match an unchanged net.
         */
        final TreeMap<Long, WireBlock> wires = new TreeMap<>();
        final TreeMap<Long, Machine> machines = new TreeMap<>();

        /** True when a power source feeds into this group. */
        boolean driven() {
            for (Machine m : machines.values()) if (m.role == Role.PORT_SOURCE) return true;
            return false;
        }
    }

    /**
     * The electric net at {@code start}: connected wires and machines reachable from it, or null if there is
     * nothing there. Wires flood to wires of connecting colour (see {@link CopperWireBlock#colorsConnect}) and to
     * machines that touch them; machines flood only to wires.
     */
    private @Nullable Joined explore(Look look, BlockPos start, LongOpenHashSet claimed) {
        // A seed already taken by an earlier group yields nothing, which keeps groups disjoint.
        if (claimed.contains(start.asLong())) return null;
        WireBlock startWire = look.wire(start);
        // A start that is a wire is never also read as a machine.
        Machine startMachine = startWire == null ? look.machine(start) : null;
        if (startWire == null && startMachine == null) return null;

        Joined joined = new Joined();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start.asLong());
        // Positions are claimed when enqueued, not when dequeued, so no block is queued twice.
        claimed.add(start.asLong());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Stops at MAX_POSITIONS collected blocks. What is left in the queue stays claimed but is
        // not added, so a very large net comes out truncated.
        while (!queue.isEmpty() && joined.wires.size() + joined.machines.size() < MAX_POSITIONS) {
            long key = queue.dequeueLong();
            BlockPos pos = BlockPos.of(key);
            WireBlock wire = look.wire(pos);
            if (wire != null) {
                joined.wires.put(key, wire);
                for (Direction d : Direction.values()) {
                    at.setWithOffset(pos, d);
                    long next = at.asLong();
                    if (claimed.contains(next)) continue;
                    WireBlock other = look.wire(at);
                    boolean joins = other != null
                            ? CopperWireBlock.colorsConnect(DyeColor.byId(wire.color), DyeColor.byId(other.color))
                            : look.machine(at) != null;
                    if (joins) {
                        claimed.add(next);
                        queue.enqueue(next);
                    }
                }
                continue;
            }
            Machine machine = look.machine(pos);
            if (machine == null) continue;
            joined.machines.put(key, machine);
            for (Direction d : Direction.values()) {
                at.setWithOffset(pos, d);
                long next = at.asLong();
                // Machines never flood to other machines, so two machines touching directly are
                // separate nets.
                if (!claimed.contains(next) && look.wire(at) != null) {
                    claimed.add(next);
                    queue.enqueue(next);
                }
            }
        }
        return joined;
    }

    /** Whether the net at the view's block is driven by a power source in the world. */
    boolean worldWired(ServerLevel level, FactoryView view) {
        listen(level);
        Look look = look(level);
        // Uses a fresh claimed set, so this query is independent of any rebuild and does not
        // change the model.
        Joined joined = explore(look, view.blockEntity().getBlockPos(), new LongOpenHashSet());
        return joined != null && joined.driven();
    }

    /**
     * Drain what changed since the last tick into the model: re-explore each change's surroundings, rebuild the
     * wire nets it found, and hand off what was unplugged.
     */
    void apply() {
        checkLoadedChunks();
        if (dirty.isEmpty()) return;
        // Changes raised while applying are left for the next tick.
        var pending = new LinkedHashMap<>(dirty);
        dirty.clear();
        for (var e : pending.entrySet()) {
            ServerLevel level = world.server().getLevel(e.getKey());
            if (level == null) continue;
            apply(level, e.getValue());
        }
    }

    /** Looks are cached per dimension until the world's version changes. */
    private final Map<ResourceKey<Level>, Look> looks = new HashMap<>();
    private long looksVersion = -1;

    private Look look(ServerLevel level) {
        if (looksVersion != world.version()) {
            looks.clear();
            looksVersion = world.version();
        }
        Look look = looks.get(level.dimension());
        // A new ServerLevel instance under the same key replaces the cached Look.
        if (look == null || look.level != level) looks.put(level.dimension(), look = new Look(level));
        return look;
    }

    /**
     * True when the dirty position and its six neighbours, where loaded, are exactly what the nets already know.
     */
    private static boolean unchanged(Look look, BlockPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // i = -1 is the position itself; 0 to 5 are the six neighbours in 3D data order.
        for (int i = -1; i < 6; i++) {
            if (i < 0) at.set(pos);
            else at.setWithOffset(pos, Direction.from3DDataValue(i));
            // Unloaded positions are always read from the snapshot, so they can never differ from
            // it and are skipped.
            if (!look.loaded(at)) continue;
            long key = at.asLong();
            if (!Objects.equals(look.wire(at), look.knownWires.get(key))) return false;
            Machine m = look.machine(at);
            boolean knownMachine = look.knownMachines.containsKey(key);
            boolean knownPort = look.knownPorts.containsKey(key);
            if (m == null) {
                if (knownMachine || knownPort) return false;
                continue;
            }
            switch (m.role) {
                case MACHINE -> { if (!(knownMachine && look.knownMachines.get(key) == m.terminals)) return false; }
                case PORT_LOAD -> { if (!(knownPort && look.knownPorts.get(key) == m.feed)) return false; }
                // Known nets keep no source ports, so a source here is always new, and its group
                // has to be re-examined to be handed back.
                case PORT_SOURCE -> { return false; } // a source port always counts as a change
            }
        }
        return true;
    }

    private void apply(ServerLevel level, LongLinkedOpenHashSet changed) {
        Look look = look(level);
        String dim = look.dim;
        // 1. Seeds: every dirty block that differs from what the nets know, with its neighbours.
        LongLinkedOpenHashSet seeds = new LongLinkedOpenHashSet();
        for (LongListIterator it = changed.iterator(); it.hasNext(); ) {
            long key = it.next();
            BlockPos pos = BlockPos.of(key);
            if (unchanged(look, pos)) continue;
            seeds.add(key);
            // Neighbours are seeds as well, because a removed block can leave pieces on several
            // sides that now belong to different nets.
            for (Direction d : Direction.values()) seeds.add(pos.relative(d).asLong());
        }
        if (seeds.isEmpty()) return;

        // 2. Explore from every seed; each block is claimed by at most one group.
        LongOpenHashSet claimed = new LongOpenHashSet();
        List<Joined> found = new ArrayList<>();
        Set<Site> touched = new LinkedHashSet<>();
        while (!seeds.isEmpty()) {
            long seed = seeds.removeFirstLong();
            Site site = world.site(dim, seed);
            // Every node of a site that is touched is re-explored, so a site split by the edit is
            // rebuilt as a whole and not left partly stale.
            if (site != null && touched.add(site)) {
                // A touched site contributes all of its nodes as seeds.
                for (Node node : site.nodes()) seeds.add(node.key());
            }
            Joined joined = explore(look, BlockPos.of(seed), claimed);
            if (joined == null) {
                // A known node that nothing is wired to becomes a group of its own.
                if (site != null && site.node(seed) != null && !claimed.contains(seed)) {
                    claimed.add(seed);
                    Joined alone = new Joined();
                    FactoryView view = world.view(dim, seed);
                    // An unbound node still gets a lone group, with a terminal mask of 0.
                    alone.machines.put(seed, new Machine(Role.MACHINE, view != null ? view.terminals() : 0, -1));
                    found.add(alone);
                }
                continue;
            }
            found.add(joined);
            // Flood across site boundaries: a machine on the net brings the other nodes of its site as seeds.
            for (long key : joined.machines.keySet()) {
                Site s = world.site(dim, key);
                if (s != null && touched.add(s)) for (Node node : s.nodes()) seeds.add(node.key());
            }
        }
        // Settling waits until every group has been found, so moving nodes between sites cannot
        // change what later seeds see.
        for (Joined joined : found) settle(look, joined);
    }

    /** Make a drained group true in the model. */
    private void settle(Look look, Joined joined) {
        String dim = look.dim;
        List<Long> machines = new ArrayList<>();
        for (var e : joined.machines.entrySet()) if (e.getValue().role == Role.MACHINE) machines.add(e.getKey());
        // Groups made only of ports, or only of wires, leave the model unchanged.
        if (machines.isEmpty()) return; // ports with no machine wired to them form no site
        // A group fed by a source in the world is handed back rather than simulated.
        if (joined.driven()) {
            handBack(look, machines);
            return;
        }

        // The model nodes of the group's machines.
        List<Node> nodes = new ArrayList<>();
        for (long key : machines) {
            Site site = world.site(dim, key);
            Node node = site == null ? null : site.node(key);
            // A frozen site's node is not reused; the block is bound again so it gets a live node.
            if (node != null && !site.frozen()) {
                nodes.add(node);
                continue;
            }
            // Missing or frozen: bind the loaded block again and take the node it yields.
            FactoryView view = look.loaded(BlockPos.of(key))
                    && look.level.getBlockEntity(BlockPos.of(key)) instanceof FactoryView v ? v : null;
            if (view == null) continue;
            world.bind(look.level, view);
            site = world.site(dim, key);
            node = site == null ? null : site.node(key);
            if (node != null) nodes.add(node);
        }
        if (nodes.isEmpty()) return;

        // Cabling for each generator and bank.
        Map<Long, PowerNet.Wiring> wiring = new TreeMap<>();
        for (Node node : nodes) {
            if (!(node instanceof Generator) && !(node instanceof Bank)) continue;
            wiring.put(node.key(), look.wiringFrom(BlockPos.of(node.key())));
        }

        List<WireNet.Wire> wires = new ArrayList<>(joined.wires.size());
        joined.wires.forEach((pos, w) -> wires.add(new WireNet.Wire(pos, w.color, w.gauge)));
        Map<Long, Integer> ports = new TreeMap<>();
        Map<Long, Integer> terminals = new TreeMap<>();
        joined.machines.forEach((key, m) -> {
            if (m.role == Role.PORT_LOAD) ports.put(key, m.feed);
            else if (m.role == Role.MACHINE) terminals.put(key, m.terminals);
        });
        // Ports and other users with no generator or bank of their own fall back to the first
        // cabling entry in key order, or to zero wiring.
        PowerNet.Wiring fallback = wiring.isEmpty() ? new PowerNet.Wiring(0, 0)
                : wiring.values().iterator().next();

        // A wire-net site that already holds exactly these nodes is reused.
        Site first = nodes.get(0).site();
        // Reuse needs the first node's site to be a wire net holding exactly this many nodes, all
        // of them the nodes found here. Otherwise a fresh site is made and the nodes are moved
        // into it.
        boolean same = first != null && first.power() instanceof WireNet && first.nodes().size() == nodes.size();
        for (Node node : nodes) same &= node.site() == first;

        Site target;
        if (same) {
            target = first;
        } else {
            target = world.newSite(dim, true);
            for (Node node : nodes) move(dim, node, target);
        }
        WireNet net = (WireNet) target.power();
        // An identical shape returns before changed() and touch(), so a rebuild that changes
        // nothing never bumps the world version.
        if (net.sameShape(wiring, fallback, wires, ports, terminals)) return;
        net.shape(wiring, fallback, wires, ports, terminals);
        net.changed(target, target.now());
        world.touch();
    }

    private void move(String dim, Node node, Site to) {
        Site from = node.site();
        if (from == to) return;
        if (from != null) {
            from.remove(node.key());
            // A site left empty by the move is removed from the model, so no empty sites remain.
            if (from.nodes().isEmpty()) world.model().remove(dim, from.id());
        }
        to.add(node);
        // The position index has to follow the node, or world.site() would still return the old
        // site.
        world.index(dim).put(node.key(), to);
        world.touch();
    }

    /**
     * Machines on a source-fed group: bound factory blocks are handed back to the world; the remaining nodes of
     * unfrozen sites move into one new site, which is frozen.
     */
    private void handBack(Look look, List<Long> machines) {
        String dim = look.dim;
        Site frozen = null;
        for (long key : machines) {
            Site site = world.site(dim, key);
            // Nodes already in a frozen site stay where they are, so handing back twice does not
            // create new frozen sites.
            if (site == null || site.frozen()) continue;
            FactoryView view = world.view(dim, key);
            if (view != null && view.factoryLink().bound()) {
                world.handBack(view);
                continue;
            }
            Node node = site.node(key);
            if (node == null) continue;
            if (frozen == null) frozen = world.newSite(dim, false);
            move(dim, node, frozen);
        }
        // Freezing happens only once every node has moved in.
        if (frozen != null) frozen.freeze();
    }

    /**
     * For each chunk reported changed, mark dirty every power source in it that sits next to a known wire or
     * machine, so the next rebuild sees it.
     */
    private void checkLoadedChunks() {
        if (loadedChunks.isEmpty()) return;
        var pending = new LinkedHashMap<>(loadedChunks);
        loadedChunks.clear();
        for (var e : pending.entrySet()) {
            ServerLevel level = world.server().getLevel(e.getKey());
            if (level == null) continue;
            // The return value is not used.
            FactoryWorld.dimension(level);
            Look look = null;
            for (LongListIterator chunks = e.getValue().iterator(); chunks.hasNext(); ) {
                long chunkKey = chunks.next();
                // getChunkNow never loads a chunk; a chunk that has unloaded again since it was
                // reported is skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof FactoryView) continue; // factory blocks are skipped
                    BlockPos pos = be.getBlockPos();
                    // Only a source that is not storage counts.
                    boolean source = false;
                    for (Direction side : Direction.values()) {
                        ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, pos, side);
                        if (node instanceof ElectricSource s && !(s instanceof ElectricStorage)) {
                            source = true;
                            break;
                        }
                    }
                    if (!source) continue;
                    if (look == null) look = new Look(level);
                    for (Direction d : Direction.values()) {
                        long next = pos.relative(d).asLong();
                        // Only known wires and machines are checked here, not known ports. A
                        // source beside only a port is not marked dirty.
                        if (look.knownWires.containsKey(next) || look.knownMachines.containsKey(next)) {
                            dirty.computeIfAbsent(level.dimension(), $ -> new LongLinkedOpenHashSet()).add(pos.asLong());
                            break;
                        }
                    }
                }
            }
        }
    }
}
