/*
 * Models an immutable circuit layout on a 12 by 8 grid. Components and gates each own one body
 * cell and derive their pin cells from it, and wiring is held either as unit-length copper traces
 * or as links between sockets, never both. Every edit builds a fresh instance through the
 * canonical constructor, which copies the collections and runs validate, so every instance has
 * passed the limit, id and overlap checks. Component, gate and link edits rebuild at format 3,
 * while trace drawing keeps the current format, and toSocketDesign turns drawn copper into links
 * by walking each net with connectedTraces. encode and decode round-trip a pipe-separated text
 * used by both codecs, and v1 and v2 text is still read.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Grid circuit of components, gates and either drawn traces or socket links. */
public record BoardDesign(List<BoardDesign.PlacedComponent> components, Set<BoardDesign.Trace> traces,
                          List<BoardDesign.PlacedGate> gates, Set<Link> links, int formatVersion) {
    /**
     * Grid bounds and part limits enforced by validate and Point.inBounds; MAX_ENCODED_LENGTH caps
     * encode output, decode input and the stream codec's string.
     */
    public static final int VERSION = 3, WIDTH = 12, HEIGHT = 8, MAX_COMPONENTS = 24, MAX_TRACES = 192;
    public static final int MAX_GATES = 12, MAX_LINKS = 192, MAX_ENCODED_LENGTH = 65_536;
    public static final String POWER_SOCKET = "power", INPUT_A_SOCKET = "input_a", INPUT_B_SOCKET = "input_b";
    public static final String GROUND_SOCKET = "ground", OUTPUT_SOCKET = "output";
    /**
     * EMPTY is format 3 with no traces, so it already counts as a socket design.
     */
    public static final BoardDesign EMPTY = new BoardDesign(List.of(), Set.of(), List.of(), Set.of(), VERSION);
    /**
     * Decoding failures become DataResult errors rather than exceptions; encoding can still throw
     * when the text would exceed MAX_ENCODED_LENGTH.
     */
    public static final Codec<BoardDesign> CODEC = Codec.STRING.comapFlatMap(BoardDesign::decodeResult, BoardDesign::encode);
    /**
     * On the network path getOrThrow throws for malformed text, so bad packet data fails the read
     * instead of yielding a board.
     */
    public static final StreamCodec<ByteBuf, BoardDesign> STREAM_CODEC = ByteBufCodecs.stringUtf8(MAX_ENCODED_LENGTH)
            .map(text -> decodeResult(text).getOrThrow(), BoardDesign::encode);

    /**
     * Copying comes before validation so the checked collections are the ones stored; any broken
     * rule throws IllegalArgumentException carrying validate's message.
     */
    public BoardDesign {
        components = List.copyOf(components);
        traces = Set.copyOf(traces);
        gates = List.copyOf(gates);
        links = Set.copyOf(links);
        String error = validate(components, traces, gates, links, formatVersion);
        if (error != null) throw new IllegalArgumentException(error);
    }

    /**
     * Discards the ids given on the parts and renumbers them c1, c2... and g1, g2... by list
     * order, with no links and format 2, so the result encodes as v2 text.
     */
    public BoardDesign(List<PlacedComponent> components, Set<Trace> traces, List<PlacedGate> gates) {
        this(assignComponentIds(components), traces, assignGateIds(gates), Set.of(), 2);
    }

    public BoardDesign(List<PlacedComponent> components, Set<Trace> traces) {
        this(components, traces, List.of());
    }

    public record PlacedComponent(String id, BoardComponent type, int x, int y, boolean vertical) {
        public PlacedComponent {
            requireId(id);
            Objects.requireNonNull(type, "type");
        }

        public PlacedComponent(BoardComponent type, int x, int y, boolean vertical) {
            this("component", type, x, y, vertical);
        }

        /**
         * Pins are cells next to the body. A horizontal transistor at (3,3) gives (2,3), (4,3),
         * (3,4); a vertical one gives (3,2), (3,4), (4,3); other types get only the first two of
         * each pattern. sockets() labels transistor pins SOURCE, DRAIN, GATE by this index.
         */
        public List<Point> pins() {
            if (type == BoardComponent.TRANSISTOR) return vertical
                    ? List.of(new Point(x, y - 1), new Point(x, y + 1), new Point(x + 1, y))
                    : List.of(new Point(x - 1, y), new Point(x + 1, y), new Point(x, y + 1));
            return vertical ? List.of(new Point(x, y - 1), new Point(x, y + 1))
                    : List.of(new Point(x - 1, y), new Point(x + 1, y));
        }
    }

    public record PlacedGate(String id, GateDefinition definition, int x, int y) {
        public PlacedGate {
            requireId(id);
            Objects.requireNonNull(definition, "definition");
        }

        public PlacedGate(GateDefinition definition, int x, int y) {
            this("gate", definition, x, y);
        }

        /**
         * For a gate at (5,4), input A is (4,3), input B (two-input definitions only) is (4,5) and
         * the output is (6,4).
         */
        public Point inputA() { return new Point(x - 1, y - 1); }

        public Optional<Point> inputB() { return definition.inputCount() == 2 ? Optional.of(new Point(x - 1, y + 1)) : Optional.empty(); }

        public Point output() { return new Point(x + 1, y); }

        public Point body() { return new Point(x, y); }

        public List<Point> pins() {
            // Order is A, output, then B if present.
            ArrayList<Point> p = new ArrayList<>(List.of(inputA(), output())); inputB().ifPresent(p::add); return List.copyOf(p);
        }
    }

    /**
     * Legacy formats never count, and a format-3 board that still has traces stays a drawn design
     * until toSocketDesign clears them.
     */
    public boolean isSocketDesign() { return formatVersion >= VERSION && traces.isEmpty(); }

    @Override
    public boolean equals(Object value) {
        // List fields compare in order, so a moved part, which is re-appended, changes equality
        // even if moved back later; the set fields ignore order.
        return value instanceof BoardDesign other && components.equals(other.components) && traces.equals(other.traces)
                && gates.equals(other.gates) && links.equals(other.links) && formatVersion == other.formatVersion;
    }

    @Override
    public int hashCode() { return Objects.hash(components, traces, gates, links, formatVersion); }

    /** Socket designs compare part ids, types and links regardless of placement; others compare exactly. */
    public boolean topologyEquals(BoardDesign other) {
        if (other == null) return false;
        if (isSocketDesign() && other.isSocketDesign()) {
            // Each part becomes a string like c:c1:<type> or g:g1:<encoded definition>, sorted, so
            // list order, position and orientation are ignored; links must still match exactly.
            return topologyParts().equals(other.topologyParts()) && links.equals(other.links);
        }
        // If either side has traces or a legacy format, this falls back to full equality including
        // positions.
        return equals(other);
    }

    private List<String> topologyParts() {
        ArrayList<String> out = new ArrayList<>();
        components.forEach(p -> out.add("c:" + p.id + ":" + p.type));
        gates.forEach(g -> out.add("g:" + g.id + ":" + g.definition.encode()));
        Collections.sort(out);
        return out;
    }

    public record Socket(SocketRef ref, String label, Point position) {
        public Socket { Objects.requireNonNull(ref); Objects.requireNonNull(label); Objects.requireNonNull(position); }
    }

    /** Board cell, ordered row by row. */
    public record Point(int x, int y) implements Comparable<Point> {
        /**
         * Only the body cell is checked against this; format-3 designs may have pins outside it.
         */
        public boolean inBounds() { return x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT; }

        @Override
        public int compareTo(Point o) {
            // Row first: (5,0) sorts before (0,1). Traces store their lesser end first and are
            // encoded in this order.
            int yOrder = Integer.compare(y, o.y);
            return yOrder != 0 ? yOrder : Integer.compare(x, o.x);
        }
    }

    /** Copper segment between two adjacent cells, stored with the smaller point first. */
    public record Trace(Point a, Point b) {
        public Trace(Point a, Point b) {
            // Swapping puts the lesser point first, so Trace((3,4),(3,3)) equals
            // Trace((3,3),(3,4)) and set lookups and removals work whichever way a stroke was
            // drawn.
            if (b.compareTo(a) < 0) { Point s = a; a = b; b = s; }
            // Manhattan distance exactly 1 rules out diagonal, zero-length and longer segments.
            if (!a.inBounds() || !b.inBounds() || Math.abs(a.x - b.x) + Math.abs(a.y - b.y) != 1)
                throw new IllegalArgumentException("Trace must join adjacent board points");
            this.a = a;
            this.b = b;
        }

        public boolean horizontal() { return a.y == b.y; }
    }

    public List<Socket> sockets() {
        // Order is fixed: the five board terminals, then each component's pins in list order, then
        // each gate's a, optional b and out. The list is rebuilt on every call, so socket(ref) and
        // sockets(partId) are linear scans.
        ArrayList<Socket> out = new ArrayList<>(List.of(
            new Socket(SocketRef.terminal(POWER_SOCKET), "POWER", BoardCircuit.SUPPLY),
            new Socket(SocketRef.terminal(INPUT_A_SOCKET), "INPUT A", BoardCircuit.CONTROL),
            new Socket(SocketRef.terminal(INPUT_B_SOCKET), "INPUT B", BoardCircuit.CONTROL_B),
            new Socket(SocketRef.terminal(GROUND_SOCKET), "GROUND", BoardCircuit.RETURN),
            new Socket(SocketRef.terminal(OUTPUT_SOCKET), "OUTPUT", BoardCircuit.OUTPUT)));
        for (PlacedComponent c : components) {
            // Labels line up with the pins() index, which is also the index given to
            // SocketRef.indexed.
            List<Point> p = c.pins(); String[] labels = c.type == BoardComponent.TRANSISTOR ? new String[]{"SOURCE","DRAIN","GATE"} : new String[]{"A","B"};
            for (int i=0;i<p.size();i++) out.add(new Socket(SocketRef.indexed(c.id,i), labels[i], p.get(i)));
        }
        for (PlacedGate g : gates) {
            out.add(new Socket(SocketRef.named(g.id,"a"), "A", g.inputA()));
            g.inputB().ifPresent(p -> out.add(new Socket(SocketRef.named(g.id,"b"), "B", p)));
            out.add(new Socket(SocketRef.named(g.id,"out"), "OUT", g.output()));
        }
        return List.copyOf(out);
    }

    public List<Socket> sockets(String partId) { return sockets().stream().filter(s -> s.ref.partId().equals(partId)).toList(); }
    public Optional<Socket> socket(SocketRef ref) { return sockets().stream().filter(s -> s.ref.equals(ref)).findFirst(); }

    /** Places a component under the next free "c" id. */
    public BoardDesign withComponent(BoardComponent type, int x, int y, boolean vertical) {
        // Takes the lowest free number: with c1 and c3 present, the new part is c2.
        return withComponent(nextId("c"), type, x, y, vertical);
    }

    public BoardDesign withComponent(String id, BoardComponent type, int x, int y, boolean vertical) {
        // Only the body cell is checked here; validate still rejects duplicate ids and body
        // clashes.
        if (componentAt(x, y).isPresent() || gateAt(x, y).isPresent()) throw new IllegalArgumentException("Board cell is already occupied");
        ArrayList<PlacedComponent> next = new ArrayList<>(components); next.add(new PlacedComponent(id, type, x, y, vertical));
        // socket() always rebuilds at format 3, so adding a part to a legacy board raises its
        // format while keeping its traces.
        return socket(next, traces, gates, links);
    }

    public BoardDesign withoutComponent(int x, int y) {
        Optional<PlacedComponent> old = componentAt(x, y); if (old.isEmpty()) return this;
        // Removal compares by reference, so only the found part goes; links touching its id are
        // dropped, but traces to its pins stay.
        return socket(components.stream().filter(c -> c != old.get()).toList(), traces, gates, withoutPartLinks(old.get().id));
    }

    public Optional<PlacedComponent> componentAt(int x, int y) { return components.stream().filter(c -> c.x == x && c.y == y).findFirst(); }

    public BoardDesign moveComponent(int fromX,int fromY,int toX,int toY) {
        PlacedComponent c = componentAt(fromX,fromY).orElseThrow(() -> new IllegalArgumentException("No component at source"));
        if (fromX == toX && fromY == toY) return this;
        // The part is re-added at the end of the list with the same id, so its links survive; a
        // clash at the destination is caught by validate, not by an occupancy check here.
        ArrayList<PlacedComponent> next = new ArrayList<>(components); next.remove(c); next.add(new PlacedComponent(c.id, c.type,toX,toY,c.vertical));
        return socket(next,traces,gates,links);
    }

    public BoardDesign withGate(GateDefinition definition, int x, int y) { return withGate(nextId("g"), definition, x, y); }
    public BoardDesign withGate(String id, GateDefinition definition, int x,int y) {
        if (componentAt(x,y).isPresent() || gateAt(x,y).isPresent()) throw new IllegalArgumentException("Board cell is already occupied");
        ArrayList<PlacedGate> next = new ArrayList<>(gates); next.add(new PlacedGate(id, definition,x,y)); return socket(components,traces,next,links);
    }

    public BoardDesign withoutGate(int x,int y) {
        Optional<PlacedGate> old = gateAt(x,y); if (old.isEmpty()) return this;
        return socket(components,traces,gates.stream().filter(g -> g != old.get()).toList(),withoutPartLinks(old.get().id));
    }
    public Optional<PlacedGate> gateAt(int x,int y) { return gates.stream().filter(g -> g.x == x && g.y == y).findFirst(); }
    public BoardDesign moveGate(int fromX,int fromY,int toX,int toY) {
        PlacedGate g = gateAt(fromX,fromY).orElseThrow(() -> new IllegalArgumentException("No gate at source"));
        // As with components, the gate keeps its id and links, moves to the end of the list and
        // relies on validate for clashes.
        if (fromX==toX&&fromY==toY) return this; ArrayList<PlacedGate> next = new ArrayList<>(gates); next.remove(g);
        next.add(new PlacedGate(g.id,g.definition,toX,toY)); return socket(components,traces,next,links);
    }

    public BoardDesign withLink(SocketRef a, SocketRef b) {
        // Link and trace modes are exclusive, matching the rule in validate.
        if (!traces.isEmpty()) throw new IllegalStateException("Convert drawn copper with toSocketDesign() before adding socket links");
        // Each endpoint must resolve to a socket on the current parts; b exists only on two-input
        // gates.
        Link link = new Link(a,b); if (socket(a).isEmpty() || socket(b).isEmpty()) throw new IllegalArgumentException("Link endpoint is not present on this board");
        // Rejected explicitly because adding to the set would otherwise succeed silently.
        if (links.contains(link)) throw new IllegalArgumentException("Duplicate link");
        LinkedHashSet<Link> next = new LinkedHashSet<>(links); next.add(link); return socket(components,traces,gates,next);
    }
    /**
     * Removing an absent link is not an error; the board is still rebuilt at format 3.
     */
    public BoardDesign withoutLink(SocketRef a, SocketRef b) { LinkedHashSet<Link> next=new LinkedHashSet<>(links); next.remove(new Link(a,b)); return socket(components,traces,gates,next); }
    public BoardDesign withoutLinks(SocketRef endpoint) { return socket(components,traces,gates,links.stream().filter(l -> !l.touches(endpoint)).collect(Collectors.toCollection(LinkedHashSet::new))); }
    /**
     * Drops every link with either end on the given part.
     */
    private Set<Link> withoutPartLinks(String id) { return links.stream().filter(l -> !l.a().partId().equals(id) && !l.b().partId().equals(id)).collect(Collectors.toCollection(LinkedHashSet::new)); }

    /**
     * Draws an L-shaped route, horizontal leg first, adding one unit trace per step: (1,1) to
     * (3,2) adds (1,1)-(2,1), (2,1)-(3,1) and (3,1)-(3,2). Existing segments merge in the set, and
     * the current format is kept.
     */
    public BoardDesign withPath(Point from, Point to) {
        if (!links.isEmpty()) throw new IllegalStateException("Socket-link designs cannot contain drawn copper");
        // With both ends in bounds every intermediate cell is too, since the route stays inside
        // their bounding box.
        if (!from.inBounds() || !to.inBounds()) throw new IllegalArgumentException("Trace endpoint outside board");
        LinkedHashSet<Trace> next = new LinkedHashSet<>(traces);
        int x=from.x,y=from.y;
        while (x != to.x) { int nx=x+Integer.signum(to.x-x); next.add(new Trace(new Point(x,y),new Point(nx,y))); x=nx; }
        while (y != to.y) { int ny=y+Integer.signum(to.y-y); next.add(new Trace(new Point(x,y),new Point(x,ny))); y=ny; }
        return new BoardDesign(components,next,gates,links,formatVersion);
    }

    /** Removes the traces along one straight stroke. */
    public BoardDesign withoutStraightPath(Point from, Point to) {
        if (!from.inBounds() || !to.inBounds()) throw new IllegalArgumentException("Trace endpoint outside board");
        // Unlike withPath this never bends; segments not present are ignored.
        if (from.x != to.x && from.y != to.y) throw new IllegalArgumentException("Eraser stroke must be straight");
        LinkedHashSet<Trace> next = new LinkedHashSet<>(traces);
        int x=from.x,y=from.y;
        while (x != to.x) { int nx=x+Integer.signum(to.x-x); next.remove(new Trace(new Point(x,y),new Point(nx,y))); x=nx; }
        while (y != to.y) { int ny=y+Integer.signum(to.y-y); next.remove(new Trace(new Point(x,y),new Point(x,ny))); y=ny; }
        return new BoardDesign(components,next,gates,links,formatVersion);
    }

    public BoardDesign toSocketDesign() {
        // With no copper only the format is raised to 3.
        if (traces.isEmpty()) return new BoardDesign(components, Set.of(), gates, links, VERSION);
        LinkedHashSet<Link> converted = new LinkedHashSet<>(links); HashSet<Trace> seen = new HashSet<>(); List<Socket> all = sockets();
        for (Trace trace : traces) {
            // Whole nets are marked seen so each net is converted once.
            if (seen.contains(trace)) continue; Set<Trace> net = connectedTraces(trace); seen.addAll(net);
            // A socket belongs to the net when its cell is an end of any trace in it; refs are
            // de-duplicated and sorted so the result does not depend on set iteration order.
            List<SocketRef> endpoints = all.stream().filter(s -> net.stream().anyMatch(t -> t.a.equals(s.position)||t.b.equals(s.position)))
                .map(Socket::ref).distinct().sorted().toList();
            // A net touching several sockets becomes a star on the smallest ref: r1 < r2 < r3
            // gives r1-r2 and r1-r3. A net touching one socket or none adds nothing.
            if (endpoints.size()>1) { SocketRef anchor=endpoints.getFirst(); for (int i=1;i<endpoints.size();i++) converted.add(new Link(anchor,endpoints.get(i))); }
        }
        // Existing links are kept and all traces are dropped.
        return new BoardDesign(components, Set.of(), gates, converted, VERSION);
    }

    public static BoardDesign exampleDivider() {
        // Starting from EMPTY makes the result format 3, but it holds traces, so it is a drawn
        // design rather than a socket design.
        return EMPTY.withComponent(BoardComponent.RESISTOR,3,3,true).withComponent(BoardComponent.RESISTOR,7,5,true)
            .withPath(BoardCircuit.SUPPLY,new Point(3,2)).withPath(new Point(3,4),new Point(7,4))
            .withPath(new Point(7,6),BoardCircuit.RETURN).withPath(new Point(3,4),BoardCircuit.OUTPUT);
    }

    public Map<BoardComponent,Integer> materialCounts() {
        // Each placed component counts once; each gate adds whatever per-type counts its
        // definition reports.
        EnumMap<BoardComponent,Integer> c=new EnumMap<>(BoardComponent.class); components.forEach(x -> c.merge(x.type,1,Integer::sum));
        gates.forEach(g -> g.definition.materialCounts().forEach((t,n) -> c.merge(t,n,Integer::sum))); return Collections.unmodifiableMap(c);
    }

    public Set<Point> connectedNet(Trace inspected) { LinkedHashSet<Point> r=new LinkedHashSet<>(); connectedTraces(inspected).forEach(t -> { r.add(t.a); r.add(t.b); }); return Collections.unmodifiableSet(r); }

    /**
     * Breadth-first walk over (point, direction) states. It keeps to traces of the direction it
     * arrived in and turns only at a part pin or board terminal, or at a cell with exactly two
     * traces of different directions. So where a horizontal and a vertical line cross at a plain
     * cell they stay separate nets, and a T junction away from a pin does not join its stem.
     */
    public Set<Trace> connectedTraces(Trace inspected) {
        // A visited point together with the direction of the trace it was reached along.
        record Step(Point point, boolean horizontal) {}
        // A trace not on this board gives an empty set.
        if (!traces.contains(inspected)) return Set.of();
        Set<Point> pins=new HashSet<>(); components.forEach(c -> pins.addAll(c.pins())); gates.forEach(g -> pins.addAll(g.pins()));
        pins.addAll(List.of(BoardCircuit.SUPPLY,BoardCircuit.CONTROL,BoardCircuit.CONTROL_B,BoardCircuit.RETURN,BoardCircuit.OUTPUT));
        Set<Step> seen=new LinkedHashSet<>(); ArrayDeque<Step> q=new ArrayDeque<>();
        // Starting at end a with the trace's own direction makes the walk take the inspected trace
        // first.
        Step first=new Step(inspected.a,inspected.horizontal()); seen.add(first); q.add(first);
        while (!q.isEmpty()) { Step s=q.removeFirst(); List<Trace> incident=traces.stream().filter(t -> t.a.equals(s.point)||t.b.equals(s.point)).toList();
            // Example: (0,0)-(1,0) and (1,0)-(1,1) meeting at (1,0) form a bend, so the walk turns
            // there.
            boolean bend=incident.size()==2 && incident.get(0).horizontal()!=incident.get(1).horizontal();
            for (Trace t : incident) if (t.horizontal()==s.horizontal || pins.contains(s.point) || bend) {
                Point other=t.a.equals(s.point)?t.b:t.a; Step n=new Step(other,t.horizontal()); if (seen.add(n)) q.add(n); }
        }
        LinkedHashSet<Trace> r=new LinkedHashSet<>();
        // Keeps, for each visited state, only the traces at that point in the direction it was
        // reached, so a crossing line that was never followed is left out.
        for (Step s : seen) for (Trace t : traces) if ((t.a.equals(s.point)||t.b.equals(s.point)) && t.horizontal()==s.horizontal) r.add(t);
        return Collections.unmodifiableSet(r);
    }

    public Set<Point> connectedNet(Point start) {
        LinkedHashSet<Point> r=new LinkedHashSet<>();
        // At a crossing cell this joins both the horizontal and the vertical net, since it starts
        // from every trace touching the point.
        traces.stream().filter(t -> t.a.equals(start)||t.b.equals(start)).forEach(t -> r.addAll(connectedNet(t)));
        return Collections.unmodifiableSet(r);
    }

    /** Requires every pin to be attached and a path between the board terminals. */
    public boolean hasCompleteCircuit() { return hasAttachedPins() && BoardCircuit.hasTerminalPath(this); }

    public boolean hasAttachedPins() {
        // A board with no parts is never complete.
        if (components.isEmpty()&&gates.isEmpty()) return false;
        // Link mode applies only once a link exists; a format-3 board with neither links nor
        // traces falls through to the trace branch and returns false.
        if (usesSocketTopology()) {
            Set<SocketRef> attached=new HashSet<>(); links.forEach(l -> { attached.add(l.a()); attached.add(l.b()); });
            if (!attached.contains(SocketRef.terminal(OUTPUT_SOCKET))) return false;
            // Every part socket must be on some link; sockets whose part id is $board are skipped
            // and covered by the explicit checks around this loop.
            for (Socket s : sockets()) if (!s.ref.partId().equals("$board") && !attached.contains(s.ref)) return false;
            // Without gates, power and ground must also be linked; with gates only the output is
            // required.
            if (gates.isEmpty()) return attached.contains(SocketRef.terminal(POWER_SOCKET)) && attached.contains(SocketRef.terminal(GROUND_SOCKET));
            return true;
        }
        if (traces.isEmpty()) return false;
        // Trace mode only asks whether some trace ends on each point, not whether the traces join
        // up; with gates the output terminal and every gate pin must be touched.
        if (!gates.isEmpty()) { if (!isTerminalConnected(BoardCircuit.OUTPUT)) return false; for (PlacedGate g:gates) for (Point p:g.pins()) if(!isTerminalConnected(p)) return false; return true; }
        // Without gates, the supply, return and output cells and every component pin must be
        // touched.
        for (Point p : List.of(BoardCircuit.SUPPLY,BoardCircuit.RETURN,BoardCircuit.OUTPUT)) if(!isTerminalConnected(p)) return false;
        for (PlacedComponent c:components) for (Point p:c.pins()) if(!isTerminalConnected(p)) return false; return true;
    }

    public boolean usesInput(int input) {
        // 0 selects input A and 1 input B; in link mode the terminal must be on some link, in
        // trace mode some trace must end on its cell.
        if (input<0||input>1) throw new IllegalArgumentException("Input must be 0 or 1");
        SocketRef ref = SocketRef.terminal(input==0?INPUT_A_SOCKET:INPUT_B_SOCKET);
        return usesSocketTopology() ? links.stream().anyMatch(l -> l.touches(ref)) :
            isTerminalConnected(input==0?BoardCircuit.CONTROL:BoardCircuit.CONTROL_B);
    }

    /**
     * Reports 2 whenever input B is used, even if A is not.
     */
    public int usedInputCount() { return usesInput(1)?2:usesInput(0)?1:0; }
    private boolean isTerminalConnected(Point p) { return traces.stream().anyMatch(t -> t.a.equals(p)||t.b.equals(p)); }
    boolean usesSocketTopology() { return !links.isEmpty(); }

    /**
     * v3 text has five pipe-separated fields: components as id,type id,x,y,vertical flag; traces
     * as ax,ay,bx,by; gates as id,x,y,Base64 definition; links as part,socket,part,socket; entries
     * are joined by ';'. One vertical part c1 at (3,3) gives v3|c1,<type id>,3,3,1|||.
     */
    public String encode() {
        if (formatVersion < VERSION) return encodeLegacy();
        StringBuilder text=new StringBuilder("v3|");
        for (int i=0;i<components.size();i++){PlacedComponent c=components.get(i); if(i>0) text.append(';'); text.append(c.id).append(',').append(c.type.id).append(',').append(c.x).append(',').append(c.y).append(',').append(c.vertical?1:0);} text.append('|');
        appendTraces(text); text.append('|');
        for (int i=0;i<gates.size();i++){PlacedGate g=gates.get(i); if(i>0) text.append(';'); text.append(g.id).append(',').append(g.x).append(',').append(g.y).append(',').append(b64(g.definition.encode()));} text.append('|');
        // Links pass through a TreeSet so their order, like the sorted traces, does not depend on
        // set iteration.
        int i=0; for (Link l:new TreeSet<>(links)){if(i++>0)text.append(';'); text.append(l.a().partId()).append(',').append(l.a().socketId()).append(',').append(l.b().partId()).append(',').append(l.b().socketId());}
        // Checked after building, so an oversize board fails here rather than producing text
        // decode would reject.
        if(text.length()>MAX_ENCODED_LENGTH) throw new IllegalArgumentException("Board data exceeds packet limit");
        return text.toString();
    }

    private String encodeLegacy() {
        // Legacy text carries no part ids. Format 1 writes components and traces only; format 2
        // adds a gate field.
        StringBuilder text=new StringBuilder(formatVersion == 1 ? "v1|" : "v2|");
        for(int i=0;i<components.size();i++){PlacedComponent c=components.get(i); if(i>0) text.append(';'); text.append(c.type.id).append(',').append(c.x).append(',').append(c.y).append(',').append(c.vertical?1:0);} text.append('|');
        appendTraces(text);
        if (formatVersion == 2) { text.append('|'); for(int i=0;i<gates.size();i++){PlacedGate g=gates.get(i); if(i>0) text.append(';'); text.append(g.x).append(',').append(g.y).append(',').append(b64(g.definition.encode()));}}
        if(text.length()>MAX_ENCODED_LENGTH) throw new IllegalArgumentException("Board data exceeds packet limit");
        return text.toString();
    }

    /** Encodes in the v1 format; boards with gates are rejected. */
    String encodeRawV1() {
        // Writes the v1 layout whatever this board's format is.
        if (!gates.isEmpty()) throw new IllegalStateException("Raw gate snapshot cannot contain gates");
        StringBuilder text=new StringBuilder("v1|");
        for(int i=0;i<components.size();i++){PlacedComponent c=components.get(i); if(i>0) text.append(';'); text.append(c.type.id).append(',').append(c.x).append(',').append(c.y).append(',').append(c.vertical?1:0);} text.append('|');
        appendTraces(text); return text.toString();
    }

    /**
     * Traces are written in point order of a, then b, so equal boards encode to the same text.
     */
    private void appendTraces(StringBuilder text){int i=0; TreeSet<Trace> sorted=new TreeSet<>(Comparator.comparing(Trace::a).thenComparing(Trace::b)); sorted.addAll(traces); for(Trace t:sorted){if(i++>0)text.append(';'); text.append(t.a.x).append(',').append(t.a.y).append(',').append(t.b.x).append(',').append(t.b.y);}}

    public static BoardDesign decode(String text) {
        if (text == null || text.length() > MAX_ENCODED_LENGTH) throw new IllegalArgumentException("Board data exceeds packet limit");
        // The -1 limit keeps trailing empty fields, so an empty v3 board still splits into five;
        // the field count must match the version tag.
        String[] s = text.split("\\|", -1);
        if (s.length == 5 && s[0].equals("v3")) return decodeV3(s);
        // && binds tighter than ||: this accepts three fields tagged v1 or four tagged v2.
        if (s.length == 3 && s[0].equals("v1") || s.length == 4 && s[0].equals("v2")) return decodeLegacy(s);
        throw new IllegalArgumentException("Unsupported board version");
    }

    private static BoardDesign decodeV3(String[] s) {
        try {
            ArrayList<PlacedComponent> c = new ArrayList<>(); if (!s[1].isEmpty()) for (String p : s[1].split(";")) {
                // requireId forbids commas in ids, so a plain split is enough.
                String[] v = p.split(","); if (v.length != 5) throw new IllegalArgumentException("Malformed component");
                c.add(new PlacedComponent(v[0], BoardComponent.fromId(Integer.parseInt(v[1])), Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]) != 0));
            }
            Set<Trace> t = parseTraces(s[2]);
            ArrayList<PlacedGate> g = new ArrayList<>(); if (!s[3].isEmpty()) for (String p : s[3].split(";")) {
                // The limit of 4 leaves the rest of the entry in the definition field; the
                // URL-safe Base64 alphabet has no comma, pipe or semicolon anyway.
                String[] v = p.split(",", 4); if (v.length != 4) throw new IllegalArgumentException("Malformed gate");
                g.add(new PlacedGate(v[0], GateDefinition.decode(unb64(v[3])), Integer.parseInt(v[1]), Integer.parseInt(v[2])));
            }
            // Duplicates are rejected here because adding to the set would drop them silently.
            LinkedHashSet<Link> links=new LinkedHashSet<>(); if(!s[4].isEmpty()) for(String p:s[4].split(";")){String[] v=p.split(","); if(v.length!=4) throw new IllegalArgumentException("Malformed link"); if(!links.add(new Link(new SocketRef(v[0],v[1]),new SocketRef(v[2],v[3])))) throw new IllegalArgumentException("Duplicate link");}
            // Any parse, id, Base64 or validation error in this method surfaces as one
            // IllegalArgumentException prefixed with Malformed board data.
            return new BoardDesign(c,t,g,links,VERSION);
        } catch (RuntimeException e) { throw new IllegalArgumentException("Malformed board data: "+e.getMessage(),e); }
    }

    private static BoardDesign decodeLegacy(String[] s) {
        // Parts are renumbered c1, c2... and gates g1, g2... in text order, as the id-assigning
        // constructor does.
        ArrayList<PlacedComponent> c=new ArrayList<>(); if(!s[1].isEmpty()) for(String p:s[1].split(";")){String[] v=p.split(","); if(v.length!=4) throw new IllegalArgumentException("Malformed component"); c.add(new PlacedComponent("c"+(c.size()+1),BoardComponent.fromId(Integer.parseInt(v[0])),Integer.parseInt(v[1]),Integer.parseInt(v[2]),Integer.parseInt(v[3])!=0));}
        Set<Trace> t=parseTraces(s[2]); ArrayList<PlacedGate> g=new ArrayList<>(); if(s.length==4&&!s[3].isEmpty()) for(String p:s[3].split(";")){String[] v=p.split(",",3); if(v.length!=3) throw new IllegalArgumentException("Malformed gate"); g.add(new PlacedGate("g"+(g.size()+1),GateDefinition.decode(unb64(v[2])),Integer.parseInt(v[0]),Integer.parseInt(v[1])));}
        // Errors here propagate without the Malformed prefix that decodeV3 adds.
        return new BoardDesign(c,t,g,Set.of(),s[0].equals("v1")?1:2);
    }

    private static Set<Trace> parseTraces(String raw){LinkedHashSet<Trace> out=new LinkedHashSet<>(); if(!raw.isEmpty()) for(String p:raw.split(";")){String[] v=p.split(","); if(v.length!=4) throw new IllegalArgumentException("Malformed trace"); out.add(new Trace(new Point(Integer.parseInt(v[0]),Integer.parseInt(v[1])),new Point(Integer.parseInt(v[2]),Integer.parseInt(v[3]))));} return out;}
    /**
     * URL-safe Base64 without padding keeps gate definitions free of the separators used by the
     * text format.
     */
    private static String b64(String text){return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));}
    private static String unb64(String text){return new String(Base64.getUrlDecoder().decode(text),StandardCharsets.UTF_8);}
    /**
     * Any runtime failure, validation included, becomes a DataResult error carrying its message.
     */
    private static DataResult<BoardDesign> decodeResult(String text){try{return DataResult.success(decode(text));}catch(RuntimeException e){return DataResult.error(e::getMessage);}}
    /**
     * Always stamps format 3; every part and link edit goes through here.
     */
    private static BoardDesign socket(List<PlacedComponent> c, Set<Trace> t, List<PlacedGate> g, Set<Link> l) {return new BoardDesign(c,t,g,l,VERSION);}
    /**
     * Searches the ids of both components and gates, since validate forbids one id being shared
     * across them.
     */
    private String nextId(String prefix){Set<String> ids=new HashSet<>(); components.forEach(c -> ids.add(c.id)); gates.forEach(g -> ids.add(g.id)); int i=1; while(ids.contains(prefix+i))i++; return prefix+i;}
    private static List<PlacedComponent> assignComponentIds(List<PlacedComponent> in){ArrayList<PlacedComponent> out=new ArrayList<>(); for(PlacedComponent c:in) out.add(new PlacedComponent("c"+(out.size()+1),c.type,c.x,c.y,c.vertical)); return out;}
    private static List<PlacedGate> assignGateIds(List<PlacedGate> in){ArrayList<PlacedGate> out=new ArrayList<>(); for(PlacedGate g:in) out.add(new PlacedGate("g"+(out.size()+1),g.definition,g.x,g.y)); return out;}
    /**
     * Ids are 1 to 64 characters, and the allowed set excludes ',', ';' and '|', so ids never
     * break the encoded text.
     */
    private static void requireId(String id){if(id==null||id.isEmpty()||id.length()>64||!id.matches("[A-Za-z0-9_$.-]+")) throw new IllegalArgumentException("Invalid part id");}

    /**
     * Returns the first broken rule as a message, or null when valid. Checks run in order: version
     * range, size limits, trace/link exclusivity, unique ids and body cells across components and
     * gates, legacy pin checks, then link endpoints.
     */
    private static String validate(List<PlacedComponent> c, Set<Trace> t, List<PlacedGate> g, Set<Link> links, int version) {
        if(version < 1 || version > VERSION) return "Unsupported board version";
        if(c.size()>MAX_COMPONENTS) return "Too many components"; if(t.size()>MAX_TRACES) return "Too many traces"; if(g.size()>MAX_GATES) return "Too many gates"; if(links.size()>MAX_LINKS) return "Too many links";
        if(!t.isEmpty()&&!links.isEmpty()) return "A board cannot mix drawn copper and socket links";
        Set<String> ids=new HashSet<>(); Set<Point> bodies=new HashSet<>();
        // Format 3 skips the pin bounds check, so socket designs may have pins off the grid.
        for(PlacedComponent p:c){ if(!ids.add(p.id)) return "Duplicate part id"; Point body=new Point(p.x,p.y); if(!body.inBounds()||!bodies.add(body)) return "Overlapping or out-of-bounds component"; if(version<VERSION&&p.pins().stream().anyMatch(x->!x.inBounds())) return "Component pin outside board"; }
        for(PlacedGate p:g){ if(!ids.add(p.id)) return "Duplicate part id"; if(!p.body().inBounds()||!bodies.add(p.body())) return "Overlapping or out-of-bounds gate"; if(version<VERSION&&p.pins().stream().anyMatch(x->!x.inBounds())) return "Gate pin outside board"; }
        // For formats 1 and 2 no pin may sit on any part's body cell.
        if(version<VERSION) { for(PlacedComponent p:c) if(p.pins().stream().anyMatch(bodies::contains)) return "Component body overlaps another part pin"; for(PlacedGate p:g) if(p.pins().stream().anyMatch(bodies::contains)) return "Gate pin overlaps another part body"; }
        // This set mirrors sockets(): the terminals, indexed component pins and named gate pins,
        // with b only for two-input gates.
        Set<SocketRef> sockets=new HashSet<>(); terminalSockets(sockets);
        for(PlacedComponent p:c) for(int i=0;i<p.pins().size();i++) sockets.add(SocketRef.indexed(p.id,i));
        for(PlacedGate p:g){ sockets.add(SocketRef.named(p.id,"a")); sockets.add(SocketRef.named(p.id,"out")); if(p.definition.inputCount()==2) sockets.add(SocketRef.named(p.id,"b")); }
        for(Link l:links) if(!sockets.contains(l.a())||!sockets.contains(l.b())) return "Link endpoint is not present on this board";
        return null;
    }

    private static void terminalSockets(Set<SocketRef> out){out.add(SocketRef.terminal(POWER_SOCKET));out.add(SocketRef.terminal(INPUT_A_SOCKET));out.add(SocketRef.terminal(INPUT_B_SOCKET));out.add(SocketRef.terminal(GROUND_SOCKET));out.add(SocketRef.terminal(OUTPUT_SOCKET));}
}
