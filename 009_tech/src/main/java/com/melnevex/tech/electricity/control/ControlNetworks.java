/*
 * Carries a control output's signal along copper wire and hands the solved signal to each input it
 * reaches. solveFromOutput first turns off the inputs this source fed last time. It then walks
 * wire breadth-first from the output side, collecting inputs and other enabled outputs, records
 * the inputs under the source position, and passes their demands to ControlSolver.
 * disconnectOutput reads and clears that same record, so both methods share PREVIOUS.
 */
package com.melnevex.tech.electricity.control;

import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public final class ControlNetworks {
    /**
     * Inputs last fed by each source, keyed by the source's packed position; weak level keys let
     * an unloaded level's entry be collected.
     */
    private static final Map<ServerLevel, Map<Long, Set<ControlInput>>> PREVIOUS = new WeakHashMap<>();
    /**
     * Caps how many distinct wire positions the walk marks, so inputs past the cap in a very large
     * network are not reached.
     */
    public static final int MAX_VISITED = 1024;

    private ControlNetworks() {}

    public static void solveFromOutput(ServerLevel level, BlockPos sourcePos, Direction outputSide, ControlOutput source) {
        // Clearing first means every early return below leaves the previously fed inputs OFF.
        disconnectOutput(level, sourcePos);
        if (!source.outputEnabled() || source.outputMillivolts() <= 0 || source.maximumMicroamps() <= 0) return;
        BlockPos first = sourcePos.relative(outputSide);
        if (!level.isLoaded(first) || !level.getBlockState(first).is(ElectricityContent.COPPER_WIRE.get())) return;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        TreeMap<Long, ControlInput> inputs = new TreeMap<>();
        HashSet<ControlOutput> outputs = new HashSet<>();
        outputs.add(source);
        queue.add(first);
        while (!queue.isEmpty() && seen.size() < MAX_VISITED) {
            BlockPos wire = queue.removeFirst();
            // A wire reached from two neighbours is queued twice, so repeat visits are skipped
            // here, and unloaded positions are skipped too.
            if (!seen.add(wire.asLong()) || !level.isLoaded(wire)) continue;
            BlockState wireState = level.getBlockState(wire);
            if (!wireState.is(ElectricityContent.COPPER_WIRE.get())) continue;
            DyeColor from = wireState.getValue(CopperWireBlock.COLOR);
            for (Direction direction : Direction.values()) {
                BlockPos adjacent = wire.relative(direction);
                if (!level.isLoaded(adjacent)) continue;
                BlockState adjacentState = level.getBlockState(adjacent);
                if (adjacentState.is(ElectricityContent.COPPER_WIRE.get())) {
                    // A wire neighbour joins only when the dye colors connect, and it is never
                    // queried as a terminal either way.
                    if (CopperWireBlock.colorsConnect(from, adjacentState.getValue(CopperWireBlock.COLOR))) queue.addLast(adjacent);
                    continue;
                }
                ControlTerminal terminal = level.getCapability(ControlCapabilities.TERMINAL, adjacent, direction.getOpposite());
                // Keying by packed position stores an input touching several wires once and keeps
                // demands in a fixed sorted order.
                if (terminal instanceof ControlInput input) inputs.put(adjacent.asLong(), input);
                // Any further enabled output reached this way pushes the count above one, which
                // the solver answers with CONFLICT for every input.
                if (terminal instanceof ControlOutput output && output.outputEnabled()) outputs.add(output);
            }
        }
        // Recorded before solving, so the next solve or disconnect from this position can switch
        // these inputs off.
        PREVIOUS.computeIfAbsent(level, ignored -> new HashMap<>()).put(sourcePos.asLong(), new HashSet<>(inputs.values()));
        int activeSources = outputs.size();
        List<ControlSolver.Demand> demands = inputs.entrySet().stream().map(e -> new ControlSolver.Demand(e.getKey(), e.getValue().resistanceOhms(), e.getValue().requestedMicroamps(source.outputMillivolts()))).toList();
        for (ControlSolver.Delivery delivery : ControlSolver.solve(activeSources,source.outputMillivolts(),source.maximumMicroamps(),demands)) {
            ControlInput input = inputs.get(delivery.stableKey());
            if (input != null) input.acceptControl(delivery.signal());
        }
    }

    public static void disconnectOutput(ServerLevel level, BlockPos sourcePos) {
        Map<Long, Set<ControlInput>> bySource = PREVIOUS.get(level);
        if (bySource == null) return;
        Set<ControlInput> old = bySource.remove(sourcePos.asLong());
        if (old != null) old.forEach(input -> input.acceptControl(ControlSignal.OFF));
    }
}
