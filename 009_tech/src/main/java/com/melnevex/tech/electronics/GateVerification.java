/*
 * Measures a board design under every input combination and turns a clean result into a
 * GateDefinition. verify calls testAll, which first runs structural checks: missing connections,
 * shorts between power, ground and inputs, feedback, and shared drivers, all found by net search.
 * Only if those pass does it measure each row through testRow and measureRaw. A measurement steps
 * BoardCircuit ticks until output, current and capacitor voltages stop changing, then classifies
 * the output voltage. Readings are memoised in a shared, locked LRU cache, and problems are
 * returned as Diagnostic records naming the sockets and links to highlight.
 */
package com.melnevex.tech.electronics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GateVerification {
    private static final int MEASUREMENT_CACHE_LIMIT = 128;
    /**
     * The third constructor argument makes the map access-ordered, so each get moves an entry to
     * the end and removeEldestEntry evicts the least recently used entry once there are more than
     * 128. The map is shared by all callers, so measureRaw reads and writes it only inside
     * synchronized blocks.
     */
    private static final Map<MeasurementKey, Reading> MEASUREMENT_CACHE
            = new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<MeasurementKey, Reading> eldest) {
                    return size() > MEASUREMENT_CACHE_LIMIT;
                }
            };

    /**
     * A cache hit depends on how BoardDesign defines equality and hashing.
     */
    private record MeasurementKey(BoardDesign design, boolean inputA, boolean inputB) {}

    public record Reading(boolean inputA, boolean inputB, int outputMillivolts, BoardAnalysis.LogicLevel level,
            int currentMilliamps, boolean settled) {}
    public record Diagnostic(String code, String message, List<SocketRef> sockets, List<Link> links) {
        /**
         * The lists are copied so the record cannot change after construction; List.copyOf throws
         * on null elements.
         */
        public Diagnostic { sockets = List.copyOf(sockets); links = List.copyOf(links); }
    }

    public record Report(boolean passed, String message, GateDefinition gate, List<Reading> readings,
            List<Diagnostic> diagnostics) {
        public Report { readings = List.copyOf(readings); diagnostics = List.copyOf(diagnostics); }

        /**
         * Convenience form for reports that carry no diagnostics.
         */
        public Report(final boolean passed, final String message, final GateDefinition gate, final List<Reading> readings) {
            this(passed, message, gate, readings, List.of());
        }
    }

    public record RowResult(Reading reading, List<Diagnostic> diagnostics) {
        public RowResult { diagnostics = List.copyOf(diagnostics); }
    }

    public static Report verify(final BoardDesign design, final int inputCount) {
        if (design == null) return failed("Draw a raw circuit before verifying a gate.", List.of());
        if (inputCount < 1 || inputCount > 2) return failed("A gate must have one or two inputs.", List.of());
        // Designs that already contain reusable gates are rejected before any measurement.
        if (!design.gates().isEmpty())
            return failed("Reusable gates cannot contain other reusable gates.", List.of());
        // The design must pass the structural checks and give a clean, settled reading in every
        // row before a truth table is built.
        final Report tested = testAll(design, inputCount);
        if (!tested.passed()) return tested;
        // Bit n is set when row n reads HIGH. For example, a NAND that is LOW only in row 3 (both
        // inputs high) gives 0b0111 = 7.
        int truthTable = 0;
        for (int row = 0; row < tested.readings().size(); row++) {
            if (tested.readings().get(row).level() == BoardAnalysis.LogicLevel.HIGH)
                truthTable |= 1 << row;
        }
        // If GateDefinition rejects the measured table, the error is reported with an unused_input
        // diagnostic. It lists each declared input the table does not depend on, plus the links
        // touching those sockets.
        try {
            final var definition = new GateDefinition(design, inputCount, truthTable);
            return new Report(true, "Verified " + definition.label() + " gate from "
                    + tested.readings().size() + " measured input combinations.", definition, tested.readings(), List.of());
        } catch (final IllegalArgumentException error) {
            final var unused = new ArrayList<SocketRef>();
            if (!truthTableUsesInput(truthTable, inputCount, 0)) unused.add(BoardCircuit.CONTROL_SOCKET);
            if (inputCount == 2 && !truthTableUsesInput(truthTable, inputCount, 1))
                unused.add(BoardCircuit.CONTROL_B_SOCKET);
            final var diagnostic = new Diagnostic("unused_input",
                    "Every declared input must change the output in at least one tested row.", unused,
                    design.links().stream().filter(link -> unused.stream().anyMatch(link::touches)).toList());
            return failed(error.getMessage(), tested.readings(), List.of(diagnostic));
        }
    }

    public static Report testAll(final BoardDesign design, final int inputCount) {
        if (design == null) return failed("Draw a circuit before testing it.", List.of());
        if (inputCount < 1 || inputCount > 2) return failed("A test must have one or two inputs.", List.of());
        final var structural = structuralDiagnostics(design, inputCount);
        // Structural problems stop testing before any simulation. The report then has no readings
        // and takes its message from the first diagnostic.
        if (!structural.isEmpty())
            return failed(structural.getFirst().message(), List.of(), structural);
        final var readings = new ArrayList<Reading>();
        final var diagnostics = new ArrayList<Diagnostic>();
        // One input gives rows 0–1; two inputs give rows 0–3.
        final int combinations = 1 << inputCount;
        for (int row = 0; row < combinations; row++) {
            final var reading = testRow(design, inputCount, row);
            readings.add(reading);
            // A single row can add both an unsettled and an unclean diagnostic; both point at the
            // OUTPUT socket.
            if (!reading.settled())
                diagnostics.add(rowDiagnostic("not_settled",
                        "Row " + row + " did not settle within the test window.", design));
            if (reading.level() != BoardAnalysis.LogicLevel.LOW
                    && reading.level() != BoardAnalysis.LogicLevel.HIGH)
                diagnostics.add(rowDiagnostic("unclean_output",
                        "Row " + row + " must produce a clean LOW or HIGH output.", design));
        }
        // Every row is measured before failing, so a failed report still carries the full set of
        // readings.
        if (!diagnostics.isEmpty())
            return new Report(false, diagnostics.getFirst().message(), null, readings, diagnostics);
        return new Report(true, "All " + combinations
                + " input combinations produced clean, settled outputs.", null, readings, List.of());
    }

    public static Reading testRow(final BoardDesign design, final int inputCount, final int row) {
        if (design == null) throw new IllegalArgumentException("Design is required");
        if (inputCount < 1 || inputCount > 2)
            throw new IllegalArgumentException("A gate must have one or two inputs");
        final int combinations = 1 << inputCount;
        if (row < 0 || row >= combinations)
            throw new IllegalArgumentException("Test row is outside the truth table");
        // Row bit 0 drives input A and bit 1 drives input B. For example, row 2 measures A low and
        // B high; one-input rows never raise B.
        return measureRaw(design, (row & 1) != 0, (row & 2) != 0);
    }

    public static RowResult testRowResult(final BoardDesign design, final int inputCount, final int row) {
        final var reading = testRow(design, inputCount, row);
        // Unlike testAll, the row is simulated even when the structure is invalid. The row
        // diagnostic is added only when there are no structural ones.
        final var diagnostics = new ArrayList<>(structuralDiagnostics(design, inputCount));
        if (diagnostics.isEmpty() && (!reading.settled() || reading.level() == BoardAnalysis.LogicLevel.INVALID
                || reading.level() == BoardAnalysis.LogicLevel.INDETERMINATE))
            diagnostics.add(rowDiagnostic("invalid_row", "The selected row did not produce a clean, settled output.", design));
        return new RowResult(reading, diagnostics);
    }

    /**
     * The lock is released while simulating, so concurrent misses on the same key may each
     * simulate; the later put replaces the earlier value.
     */
    static Reading measureRaw(final BoardDesign design, final boolean inputA, final boolean inputB) {
        final var key = new MeasurementKey(design, inputA, inputB);
        synchronized (MEASUREMENT_CACHE) {
            final var cached = MEASUREMENT_CACHE.get(key);
            if (cached != null) return cached;
        }
        final var measured = measureUncached(design, inputA, inputB);
        synchronized (MEASUREMENT_CACHE) { MEASUREMENT_CACHE.put(key, measured); }
        return measured;
    }

    private static Reading measureUncached(final BoardDesign design, final boolean inputA, final boolean inputB) {
        // Settled once output, current draw and capacitor history stay quiet for two consecutive ticks.
        int[] history = new int[0];
        // Each tick feeds the previous tick's capacitor voltages back into evaluate. The supply is
        // held at 24000 mV and each input at 24000 or 0 mV.
        BoardCircuit.Result previous = null;
        int quietTicks = 0;
        for (int tick = 1; tick <= 80; tick++) {
            final var result = BoardCircuit.evaluate(design, 24000,
                    inputA ? 24000 : 0,
                    inputB ? 24000 : 0, history);
            // The first tick is never quiet because there is nothing to compare against. The
            // limits are 5 mV on output, 1 mA on current and 5 mV per capacitor.
            final boolean quiet = previous != null
                    && Math.abs(result.outputMillivolts() - previous.outputMillivolts()) <= 5
                    && Math.abs(result.state().requestedMilliamps()
                    - previous.state().requestedMilliamps()) <= 1
                    && historiesClose(history, result.capacitorMillivolts());
            quietTicks = quiet ? quietTicks + 1 : 0;
            history = result.capacitorMillivolts();
            previous = result;
            // The earliest return is tick 3: tick 1 leaves the count at 0, tick 2 brings it to 1
            // and tick 3 to 2.
            if (quietTicks >= 2) return reading(inputA, inputB, result, true);
        }
        // After 80 ticks without settling, the last result is still classified but marked
        // unsettled.
        return reading(inputA, inputB, previous, false);
    }

    private static Reading reading(final boolean inputA, final boolean inputB,
            final BoardCircuit.Result result, final boolean settled) {
        // A result with no terminal path, or with output outside the -100..24100 mV tolerance,
        // becomes INVALID with zero output and current.
        if (result == null || !result.state().terminalPath()
                || result.outputMillivolts() < -100
                || result.outputMillivolts() > 24100)
            return new Reading(inputA, inputB, 0, BoardAnalysis.LogicLevel.INVALID, 0, false);
        // Overshoot within the 100 mV tolerance is clamped to the rails. The thresholds are 30%
        // and 70% of 24000 mV, so for example 12000 mV reads INDETERMINATE.
        final int output = Math.clamp(result.outputMillivolts(), 0, 24000);
        final var level = output <= 7200
                ? BoardAnalysis.LogicLevel.LOW
                : output >= 16800
                ? BoardAnalysis.LogicLevel.HIGH : BoardAnalysis.LogicLevel.INDETERMINATE;
        return new Reading(inputA, inputB, output, level,
                Math.max(0, result.state().requestedMilliamps()), settled);
    }

    private static boolean historiesClose(final int[] before, final int[] after) {
        // A change in capacitor count is never quiet. Two empty arrays count as close, so designs
        // without capacitors rely on output and current alone.
        if (before.length != after.length) return false;
        for (int i = 0; i < before.length; i++)
            if (Math.abs(before[i] - after[i]) > 5) return false;
        return true;
    }

    private static Diagnostic rowDiagnostic(final String code, final String message, final BoardDesign design) {
        // Row-level problems always highlight the OUTPUT socket and every link touching it.
        final var affected = List.of(BoardCircuit.OUTPUT_SOCKET);
        final var links = design.links().stream().filter(link -> link.touches(BoardCircuit.OUTPUT_SOCKET)).toList();
        return new Diagnostic(code, message + " Inspect the OUTPUT socket and its connected links.", affected, links);
    }

    private static List<Diagnostic> structuralDiagnostics(final BoardDesign design, final int inputCount) {
        final var diagnostics = new ArrayList<Diagnostic>();
        final var attached = new HashSet<SocketRef>();
        // A socket counts as attached when at least one link touches it.
        design.links().forEach(link -> { attached.add(link.a()); attached.add(link.b()); });
        // Socket-based designs get connection, short and gate checks; other designs get only the
        // pin and pad checks in the else branch.
        if (design.usesSocketTopology()) {
            final var required = new ArrayList<SocketRef>();
            // POWER and GROUND are required only when no reusable gates are placed.
            if (design.gates().isEmpty()) {
                required.add(BoardCircuit.SUPPLY_SOCKET);
                required.add(BoardCircuit.RETURN_SOCKET);
            }
            required.add(BoardCircuit.OUTPUT_SOCKET);
            required.add(BoardCircuit.CONTROL_SOCKET);
            if (inputCount == 2) required.add(BoardCircuit.CONTROL_B_SOCKET);
            // Every placed socket except those owned by "$board" must also be linked.
            design.sockets().stream().map(BoardDesign.Socket::ref)
                    .filter(ref -> !ref.partId().equals("$board")).forEach(required::add);
            // Duplicates are removed so a socket is listed at most once.
            final var missing = required.stream().distinct().filter(ref -> !attached.contains(ref)).toList();
            if (!missing.isEmpty())
                diagnostics.add(new Diagnostic("missing_connection",
                        "Connect every highlighted required socket before testing.", missing, List.of()));
            if (inputCount == 1 && attached.contains(BoardCircuit.CONTROL_B_SOCKET))
                diagnostics.add(new Diagnostic("unexpected_input", "Disconnect INPUT B for a one-input test.",
                        List.of(BoardCircuit.CONTROL_B_SOCKET), incident(design, BoardCircuit.CONTROL_B_SOCKET)));
            // Each short is checked independently, so one design can collect several diagnostics;
            // testAll shows the first message but returns them all.
            addShortDiagnostic(design, diagnostics, BoardCircuit.SUPPLY_SOCKET, BoardCircuit.RETURN_SOCKET,
                    "power_ground_short", "POWER and GROUND are connected to the same net.");
            addShortDiagnostic(design, diagnostics, BoardCircuit.CONTROL_SOCKET, BoardCircuit.RETURN_SOCKET,
                    "input_ground_short", "INPUT A and GROUND are connected to the same net.");
            addShortDiagnostic(design, diagnostics, BoardCircuit.CONTROL_SOCKET, BoardCircuit.SUPPLY_SOCKET,
                    "input_power_short", "INPUT A and POWER are connected to the same net.");
            if (inputCount == 2) {
                addShortDiagnostic(design, diagnostics, BoardCircuit.CONTROL_B_SOCKET, BoardCircuit.RETURN_SOCKET,
                        "input_ground_short", "INPUT B and GROUND are connected to the same net.");
                addShortDiagnostic(design, diagnostics, BoardCircuit.CONTROL_B_SOCKET, BoardCircuit.SUPPLY_SOCKET,
                        "input_power_short", "INPUT B and POWER are connected to the same net.");
                addShortDiagnostic(design, diagnostics, BoardCircuit.CONTROL_SOCKET, BoardCircuit.CONTROL_B_SOCKET,
                        "inputs_tied", "INPUT A and INPUT B are connected together.");
            }
            // A gate output on the same net as its own input is reported. Input B is checked only
            // for two-input definitions.
            for (final var gate : design.gates()) {
                final var output = SocketRef.named(gate.id(), "out");
                final var inputA = SocketRef.named(gate.id(), "a");
                if (sameNet(design, output, inputA))
                    diagnostics.add(netDiagnostic(design, "feedback",
                            "A gate output feeds its own A input, so it may not settle.", output, inputA));
                final var inputB = SocketRef.named(gate.id(), "b");
                if (gate.definition().inputCount() == 2 && sameNet(design, output, inputB))
                    diagnostics.add(netDiagnostic(design, "feedback",
                            "A gate output feeds its own B input, so it may not settle.", output, inputB));
            }
            // Each unordered pair of gates is compared once, so n gates cost n(n-1)/2 net
            // searches.
            for (int i = 0; i < design.gates().size(); i++)
                for (int j = i + 1; j < design.gates().size(); j++) {
                    final var first = SocketRef.named(design.gates().get(i).id(), "out");
                    final var second = SocketRef.named(design.gates().get(j).id(), "out");
                    if (sameNet(design, first, second))
                        diagnostics.add(netDiagnostic(design, "multiple_drivers",
                                "Two gate outputs drive the same net.", first, second));
                }
        } else {
            // The pin-based path reports missing connections without naming sockets.
            if (!design.hasAttachedPins())
                diagnostics.add(new Diagnostic("missing_connection",
                        "Connect every component pin and the POWER, GROUND, and OUTPUT pads.", List.of(), List.of()));
            // Because && binds tighter than ||, this fails when input 0 is unused, when a
            // two-input test leaves input 1 unused, or when a one-input test uses input 1.
            if (!design.usesInput(0) || inputCount == 2 && !design.usesInput(1)
                    || inputCount == 1 && design.usesInput(1))
                diagnostics.add(new Diagnostic("declared_inputs", "Connect exactly the declared INPUT pads.",
                        List.of(), List.of()));
        }
        return List.copyOf(diagnostics);
    }

    private static void addShortDiagnostic(final BoardDesign design, final List<Diagnostic> diagnostics,
            final SocketRef a, final SocketRef b, final String code, final String message) {
        if (sameNet(design, a, b))
            diagnostics.add(netDiagnostic(design, code, message, a, b));
    }

    private static Diagnostic netDiagnostic(final BoardDesign design, final String code,
            final String message, final SocketRef a, final SocketRef b) {
        // The highlighted links are those with both ends in a's net, which is the whole shorted
        // net.
        final var net = connected(design, a);
        final var links = design.links().stream()
                .filter(link -> net.contains(link.a()) && net.contains(link.b())).toList();
        return new Diagnostic(code, message, List.of(a, b), links);
    }

    private static List<Link> incident(final BoardDesign design, final SocketRef socket) {
        return design.links().stream().filter(link -> link.touches(socket)).toList();
    }

    private static boolean sameNet(final BoardDesign design, final SocketRef a, final SocketRef b) {
        // Identical references return false, so a socket is never reported as shorted to itself.
        return !a.equals(b) && connected(design, a).contains(b);
    }

    /**
     * Breadth-first search over links that returns the start socket plus every socket reachable
     * from it, in discovery order. Each dequeued socket scans all links, so the cost grows with
     * sockets times links.
     */
    private static Set<SocketRef> connected(final BoardDesign design, final SocketRef start) {
        final var seen = new LinkedHashSet<SocketRef>();
        final var queue = new ArrayDeque<SocketRef>();
        seen.add(start); queue.add(start);
        while (!queue.isEmpty()) {
            final var here = queue.removeFirst();
            for (final var link : design.links()) {
                if (!link.touches(here)) continue;
                final var next = link.a().equals(here) ? link.b() : link.a();
                if (seen.add(next)) queue.add(next);
            }
        }
        return seen;
    }

    /**
     * For each row where the input's bit is 0, the output is compared with the row that has that
     * bit set; any difference means the input matters. For example, table 5 (0b0101) with two
     * inputs uses input 0 (row 0 gives 1, row 1 gives 0) but not input 1 (rows 0 and 2 both give
     * 1, rows 1 and 3 both give 0).
     */
    private static boolean truthTableUsesInput(final int table, final int count, final int input) {
        final int combinations = 1 << count;
        final int bit = 1 << input;
        for (int row = 0; row < combinations; row++)
            if ((row & bit) == 0 && ((table >>> row) & 1) != ((table >>> (row | bit)) & 1))
                return true;
        return false;
    }

    private static Report failed(final String message, final List<Reading> readings) {
        return failed(message, readings, List.of());
    }

    private static Report failed(final String message, final List<Reading> readings,
            final List<Diagnostic> diagnostics) {
        return new Report(false, message, null, readings, diagnostics);
    }

    /**
     * Fixed sample one-input design: a resistor and a transistor placed on EMPTY and wired to
     * SUPPLY, RETURN, CONTROL and OUTPUT by chained point-to-point paths.
     */
    public static BoardDesign exampleInverter() {
        return BoardDesign.EMPTY
                .withComponent(BoardComponent.RESISTOR, 5, 2, true)
                .withComponent(BoardComponent.TRANSISTOR, 7, 3, true)
                .withPath(BoardCircuit.SUPPLY, new BoardDesign.Point(2, 2))
                .withPath(new BoardDesign.Point(2, 2), new BoardDesign.Point(2, 1))
                .withPath(new BoardDesign.Point(2, 1), new BoardDesign.Point(5, 1))
                .withPath(new BoardDesign.Point(5, 3), new BoardDesign.Point(7, 3))
                .withPath(new BoardDesign.Point(7, 3), new BoardDesign.Point(7, 4))
                .withPath(new BoardDesign.Point(7, 4), BoardCircuit.OUTPUT)
                .withPath(BoardCircuit.RETURN, new BoardDesign.Point(3, 5))
                .withPath(new BoardDesign.Point(3, 5), new BoardDesign.Point(3, 2))
                .withPath(new BoardDesign.Point(3, 2), new BoardDesign.Point(7, 2))
                .withPath(BoardCircuit.CONTROL, new BoardDesign.Point(1, 3))
                .withPath(new BoardDesign.Point(1, 3), new BoardDesign.Point(1, 6))
                .withPath(new BoardDesign.Point(1, 6), new BoardDesign.Point(8, 6))
                .withPath(new BoardDesign.Point(8, 6), new BoardDesign.Point(8, 3));
    }

    /**
     * Fixed sample two-input design with one resistor and two transistors, where CONTROL and
     * CONTROL_B each get their own path across the board.
     */
    public static BoardDesign exampleNand() {
        return BoardDesign.EMPTY
                .withComponent(BoardComponent.RESISTOR, 5, 2, true)
                .withComponent(BoardComponent.TRANSISTOR, 5, 4, false)
                .withComponent(BoardComponent.TRANSISTOR, 8, 4, false)
                .withPath(BoardCircuit.SUPPLY, new BoardDesign.Point(2, 2))
                .withPath(new BoardDesign.Point(2, 2), new BoardDesign.Point(2, 1))
                .withPath(new BoardDesign.Point(2, 1), new BoardDesign.Point(5, 1))
                .withPath(new BoardDesign.Point(5, 3), BoardCircuit.OUTPUT)
                .withPath(new BoardDesign.Point(9, 4), new BoardDesign.Point(11, 4))
                .withPath(new BoardDesign.Point(11, 4), BoardCircuit.OUTPUT)
                .withPath(new BoardDesign.Point(6, 4), new BoardDesign.Point(7, 4))
                .withPath(new BoardDesign.Point(4, 4), new BoardDesign.Point(4, 7))
                .withPath(new BoardDesign.Point(4, 7), new BoardDesign.Point(0, 7))
                .withPath(new BoardDesign.Point(0, 7), BoardCircuit.RETURN)
                .withPath(BoardCircuit.CONTROL, new BoardDesign.Point(3, 3))
                .withPath(new BoardDesign.Point(3, 3), new BoardDesign.Point(3, 5))
                .withPath(new BoardDesign.Point(3, 5), new BoardDesign.Point(5, 5))
                .withPath(BoardCircuit.CONTROL_B, new BoardDesign.Point(1, 4))
                .withPath(new BoardDesign.Point(1, 4), new BoardDesign.Point(1, 6))
                .withPath(new BoardDesign.Point(1, 6), new BoardDesign.Point(8, 6))
                .withPath(new BoardDesign.Point(8, 6), new BoardDesign.Point(8, 5));
    }

    private GateVerification() {}
}
