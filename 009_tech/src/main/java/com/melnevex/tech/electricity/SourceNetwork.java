package com.melnevex.tech.electricity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * One electrical network as a source sees it: the copper wire reachable from it, and the machines
 * at the wire's ends, sorted into primary sources (generators, turbines), storage (battery banks)
 * and loads. The source with the lowest position key owns the network ({@link CircuitSolver#owningSource});
 * with no primary source enabled, the banks own it. Only the owner delivers, once per cycle: the
 * loads share its current and the banks' discharge by V = IR ({@link CircuitSolver#pooled}), the
 * banks charge from what is left, and the wires are marked live for that current.
 */
public final class SourceNetwork {

    /** Ticks between two deliveries: energy is booked over a whole cycle. */
    public static final int CYCLE = 5;
    /** Wires one scan walks at most. */
    public static final int MAX_WIRES = 1024;

    /**
     * Static helpers only.
     */
    private SourceNetwork() {}

    /** What the owner put out this cycle: its current (own and to the banks), the voltage at the
     *  loads, and the power of its share. */
    public record Delivered(int milliamps, int millivolts, long milliwatts) {
        public static final Delivered NONE = new Delivered(0, 0, 0L);
    }

    /** The network found by a scan. Maps are keyed by the machine's position, sorted. */
    public record Network(List<BlockPos> wires, Map<Long, ElectricSource> primary, Map<Long, ElectricStorage> banks,
                          Map<Long, ElectricLoad> loads, long owner, int capacityMa, int resistanceMohm) {

        /** Whether the source at {@code pos} is the one that delivers. */
        public boolean ownedBy(BlockPos pos) {
            // A network with no wire has owner Long.MIN_VALUE.
            return owner == pos.asLong();
        }

        /** Whether any load, or any bank with room, asks for current at {@code millivolts}. */
        public boolean hasDemand(int millivolts) {
            for (ElectricLoad l : loads.values()) {
                // A load with zero resistance never counts as demand.
                if (l.resistanceMilliohms() > 0 && l.requestedMilliamps(millivolts) > 0) return true;
            }
            for (ElectricStorage b : banks.values()) {
                if (b.resistanceMilliohms() > 0 && b.requestedMilliamps(millivolts) > 0) return true;
            }
            return false;
        }
    }

    /** The network of a primary source at {@code source}. */
    public static Network scan(ServerLevel level, BlockPos source, boolean sourceEnabled) {
        return scan(level, source, sourceEnabled, false);
    }

    /**
     * Walks the wire from every face of {@code source}: wire joins wire of a colour that connects
     * ({@link CopperWireBlock#colorsConnect}), and every non-wire block touching a wire is asked for
     * its electric node on the face toward the wire. {@code bank} says the scanning block is itself
     * a battery bank rather than a primary source.
     */
    public static Network scan(ServerLevel level, BlockPos source, boolean sourceEnabled, boolean bank) {
        // Each step carries the resistance so far and the colour of the wire it came from. The
        // source's own neighbours carry null, so wire of any colour joins the source.
        record Step(BlockPos pos, int resistance, @Nullable DyeColor from) {}
        List<BlockPos> wires = new ArrayList<>();
        TreeMap<Long, ElectricSource> primary = new TreeMap<>();
        TreeMap<Long, ElectricStorage> banks = new TreeMap<>();
        TreeMap<Long, ElectricLoad> loads = new TreeMap<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        seen.add(source.asLong());
        ArrayDeque<Step> queue = new ArrayDeque<>();
        for (Direction d : Direction.values()) queue.add(new Step(source.relative(d), 0, null));
        int capacity = Integer.MAX_VALUE;
        int maxResistance = 0;
        // The walk stops at 1,024 wires, and steps still queued are dropped.
        while (!queue.isEmpty() && wires.size() < MAX_WIRES) {
            Step step = queue.removeFirst();
            // Unloaded positions end the walk there.
            if (!level.isLoaded(step.pos())) continue;
            BlockState state = level.getBlockState(step.pos());
            if (!(state.getBlock() instanceof CopperWireBlock)) continue;
            DyeColor color = state.getValue(CopperWireBlock.COLOR);
            // The colour is checked before the wire is marked seen. A wire first reached from the
            // wrong colour can still join later through a wire of its own colour.
            if (step.from() != null && !CopperWireBlock.colorsConnect(step.from(), color)) continue;
            if (!seen.add(step.pos().asLong())) continue;
            wires.add(step.pos().immutable());
            WireGauge gauge = WireGauge.fromTier(state.getValue(CopperWireBlock.GAUGE));
            // The network carries only what its thinnest wire carries.
            capacity = Math.min(capacity, gauge.capacityMilliamps);
            // Path resistance is capped at 1,000,000 mΩ. The walk is breadth-first, so it counts
            // the fewest wires, not the least resistance.
            int next = Math.min(1_000_000, step.resistance() + gauge.resistanceMilliohmsPerBlock);
            // The network's resistance is that of the furthest wire.
            maxResistance = Math.max(maxResistance, next);
            for (Direction d : Direction.values()) {
                BlockPos at = step.pos().relative(d);
                if (!level.isLoaded(at)) continue;
                BlockState there = level.getBlockState(at);
                if (there.getBlock() instanceof CopperWireBlock) {
                    queue.addLast(new Step(at, next, color));
                    continue;
                }
                long key = at.asLong();
                // The scanning block is never listed among its own neighbours.
                if (key == source.asLong()) continue;
                // The node is asked for on the face toward the wire.
                ElectricNode node = level.getCapability(ElectricityCapabilities.NODE, at, d.getOpposite());
                if (node == null) continue;
                // Storage is tested first, so a node that is also a source is sorted as a bank.
                // putIfAbsent keeps a machine touching several wires only once.
                if (node instanceof ElectricStorage s) banks.putIfAbsent(key, s);
                else if (node instanceof ElectricSource s) primary.putIfAbsent(key, s);
                else if (node instanceof ElectricLoad l) loads.putIfAbsent(key, l);
            }
        }
        // The owner: the lowest enabled primary source; without one, the lowest bank able to give.
        List<Long> sources = new ArrayList<>();
        for (var e : primary.entrySet()) if (e.getValue().sourceEnabled()) sources.add(e.getKey());
        // A scanning primary source counts itself only when enabled.
        if (!bank && sourceEnabled) sources.add(source.asLong());
        // Banks compete for ownership only when no primary source is enabled.
        if (sources.isEmpty()) {
            for (var e : banks.entrySet()) if (e.getValue().sourceEnabled()) sources.add(e.getKey());
            if (bank && sourceEnabled) sources.add(source.asLong());
        }
        // A scanning bank discharges into its network along with the banks it reaches.
        if (bank && level.getBlockEntity(source) instanceof ElectricStorage own) banks.put(source.asLong(), own);
        // With no wire there is no owner key, only Long.MIN_VALUE.
        long owner = wires.isEmpty() ? Long.MIN_VALUE : CircuitSolver.owningSource(sources);
        return new Network(List.copyOf(wires), primary, banks, loads, owner,
                capacity == Integer.MAX_VALUE ? 0 : capacity, maxResistance);
    }

    /**
     * The owner's delivery for one cycle at {@code millivolts}, with {@code ownMilliamps} of its own
     * current: loads are supplied, banks discharge to cover what the owner can't, or charge from its
     * surplus, and the wires are marked live. {@code level} may be null (a model with no world):
     * then no wire is marked.
     */
    public static Delivered deliver(@Nullable ServerLevel level, BlockPos owner, Network network, int millivolts,
                                    int ownMilliamps) {
        List<CircuitSolver.Demand> machines = new ArrayList<>(network.loads().size());
        for (var e : network.loads().entrySet()) {
            ElectricLoad l = e.getValue();
            machines.add(new CircuitSolver.Demand(e.getKey(), l.resistanceMilliohms(), l.requestedMilliamps(millivolts)));
        }
        List<CircuitSolver.Bank> banks = new ArrayList<>(network.banks().size());
        for (var e : network.banks().entrySet()) {
            ElectricStorage b = e.getValue();
            // A disabled bank gives nothing, and a negative offer counts as 0.
            int canGive = b.sourceEnabled() ? Math.max(0, b.dischargeMilliamps(millivolts)) : 0;
            banks.add(new CircuitSolver.Bank(e.getKey(), canGive,
                    new CircuitSolver.Demand(e.getKey(), b.resistanceMilliohms(), b.requestedMilliamps(millivolts))));
        }
        var pooled = CircuitSolver.pooled(millivolts, ownMilliamps, network.capacityMa(), network.resistanceMohm(),
                machines, banks);
        int shownMillivolts = 0;
        long machineMw = 0;
        for (var d : pooled.machines()) {
            ElectricLoad l = network.loads().get(d.stableKey());
            if (l != null) l.acceptElectricity(d.supply());
            // The voltage shown is the highest at any load or charging bank.
            shownMillivolts = Math.max(shownMillivolts, d.supply().millivolts());
            machineMw += d.supply().milliwatts();
        }
        for (var e : pooled.discharges().entrySet()) {
            int ma = e.getValue();
            ElectricStorage b = network.banks().get(e.getKey());
            if (ma <= 0 || b == null) continue;
            // The discharge is booked over a whole cycle, e.g. 500 mA at 24,000 mV is 12,000 mW.
            b.discharge(new ElectricSupply(millivolts, ma, (long) millivolts * ma / 1_000, false), CYCLE);
        }
        long chargeMw = 0;
        for (var d : pooled.charges()) {
            ElectricStorage b = network.banks().get(d.stableKey());
            if (b == null || d.supply().milliamps() <= 0) continue;
            b.acceptElectricity(d.supply());
            shownMillivolts = Math.max(shownMillivolts, d.supply().millivolts());
            chargeMw += d.supply().milliwatts();
        }
        int totalMa = pooled.machineMilliamps() + pooled.chargeMilliamps();
        // Wires are marked live only when current flows and there is a world.
        if (level != null && totalMa > 0) {
            ElectricityRuntime.markLive(level, owner, network.wires(), shownMillivolts, totalMa);
        }
        // The owner's share of the machines' power, by its share of their current.
        int machineMa = pooled.machineMilliamps();
        // E.g. machines drawing 96,000 mW at 4,000 mA, with 3,000 mA from the owner, give the
        // owner 72,000 mW.
        long ownMachineMw = machineMa == 0 ? 0 : machineMw * pooled.fromOwn() / machineMa;
        // The banks' charge current all counts as the owner's.
        int ownMa = pooled.fromOwn() + pooled.chargeMilliamps();
        // NONE only when nothing flowed and no voltage was seen.
        return ownMa == 0 && shownMillivolts == 0 ? Delivered.NONE
                : new Delivered(ownMa, shownMillivolts, ownMachineMw + chargeMw);
    }
}
