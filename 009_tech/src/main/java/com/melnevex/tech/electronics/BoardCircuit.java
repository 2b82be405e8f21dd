/*
 * Simulates a board design for given supply and control voltages and reports whether supply,
 * return and output are connected, whether the output is high, the effective resistance, the
 * current draw and capacitor charge. Boards with gates take a two-level logic pass over copper
 * nets. Other boards are reduced to nets by union-find over grid traces or socket links, then
 * solved by nodal analysis, with switch states recomputed until they stop changing. Capacitor
 * voltages in millivolts go in as history and come back updated, so a transient is stepped by
 * feeding each result's array into the next call.
 */
package com.melnevex.tech.electronics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BoardCircuit {
    private BoardCircuit() {}

    /**
     * Resistance is in milliohms and charge is a 0..1000 permille figure; off and invalid results
     * report 0 resistance and 0 current.
     */
    public record State(boolean terminalPath, boolean outputActive, int resistanceMilliohms, int requestedMilliamps, int capacitorChargePermille) {}
    /**
     * capacitorMillivolts follows capacitor order in the component list and is the history for the
     * next step; gate boards return an empty array.
     */
    public record Result(State state, int[] capacitorMillivolts, int outputMillivolts) {}

    /**
     * Grid pads used when a design has no sockets; the socket refs below name the same five
     * terminals for socket-based designs.
     */
    public static final BoardDesign.Point SUPPLY = new BoardDesign.Point(0, 2);
    public static final BoardDesign.Point CONTROL = new BoardDesign.Point(0, 3);
    public static final BoardDesign.Point CONTROL_B = new BoardDesign.Point(0, 4);
    public static final BoardDesign.Point RETURN = new BoardDesign.Point(0, 5);
    public static final BoardDesign.Point OUTPUT = new BoardDesign.Point(11, 3);
    public static final SocketRef SUPPLY_SOCKET = SocketRef.terminal("power");
    public static final SocketRef CONTROL_SOCKET = SocketRef.terminal("input_a");
    public static final SocketRef CONTROL_B_SOCKET = SocketRef.terminal("input_b");
    public static final SocketRef RETURN_SOCKET = SocketRef.terminal("ground");
    public static final SocketRef OUTPUT_SOCKET = SocketRef.terminal("output");
    /**
     * Minimum drive in millivolts read as logic high: 2999 mV reads low and 3000 mV reads high.
     */
    private static final int GATE_THRESHOLD_MV = 3000;

    public static boolean hasTerminalPath(BoardDesign d) {
        if (d.gates().isEmpty()) return evaluate(d, 24000, 0, new int[0]).state.terminalPath();
        // Row bit 0 sets control A and bit 1 sets control B to 24000 mV. The max with 1 means a
        // board with one used input still tries two rows. Any row without a valid connected result
        // makes the check false.
        for (int row = 0, c = 1 << Math.max(1, d.usedInputCount()); row < c; row++)
            if (!evaluate(d, 24000, (row & 1) != 0 ? 24000 : 0, (row & 2) != 0 ? 24000 : 0, new int[0]).state.terminalPath()) return false;
        return true;
    }
    /**
     * Single-control probe with control at 0 mV and every capacitor preloaded to supply times
     * charge permille, e.g. 24000 mV at 500 gives 12000 mV each; a negative supply preloads 0.
     */
    public static State evaluate(BoardDesign d, int mv, int charge) {
        int[] caps = new int[(int) d.components().stream().filter(c -> c.type() == BoardComponent.CAPACITOR).count()];
        Arrays.fill(caps, Math.max(0, mv) * Math.clamp(charge, 0, 1000) / 1000);
        return evaluate(d, mv, 0, caps).state;
    }
    /**
     * Single-control form: control B is neither fixed nor checked for shorts, and its grid pad is
     * not bridged.
     */
    public static Result evaluate(BoardDesign d, int suppliedMv, int controlMv, int[] history) {
        return evaluate(d, suppliedMv, controlMv, 0, history, false);
    }
    public static Result evaluate(BoardDesign d, int suppliedMv, int controlMv, int controlBMv, int[] history) {
        return evaluate(d, suppliedMv, controlMv, controlBMv, history, true);
    }

    private static Result evaluate(BoardDesign d, int suppliedMv, int controlMv, int controlBMv, int[] history, boolean twoControls) {
        if (!d.gates().isEmpty()) return evaluateGates(d, suppliedMv, controlMv, controlBMv);
        Net n = Net.create(d, twoControls);
        int s = n.terminal(SUPPLY_SOCKET, SUPPLY), r = n.terminal(RETURN_SOCKET, RETURN), c = n.terminal(CONTROL_SOCKET, CONTROL),
                out = n.terminal(OUTPUT_SOCKET, OUTPUT);
        // History is zero-padded or truncated to the net's capacitor count, so a null or
        // mismatched array is accepted.
        int[] old = Arrays.copyOf(history == null ? new int[0] : history, n.capCount);
        // Missing supply, return or output, or supply and return on one net, is reported off
        // without solving.
        if (s < 0 || r < 0 || out < 0 || s == r) return off(old);
        // Terminals sharing a net but asked for different voltages are invalid, e.g. control A
        // wired to return at 5000 mV, while 0 mV passes; control B is checked only in the
        // two-control form.
        if (conflict(s, suppliedMv, r, 0) || conflict(c, controlMv, s, suppliedMv)
                || conflict(c, controlMv, r, 0) || (twoControls && (conflict(n.terminal(CONTROL_B_SOCKET, CONTROL_B), controlBMv, s, suppliedMv)
                || conflict(n.terminal(CONTROL_B_SOCKET, CONTROL_B), controlBMv, r, 0)
                || conflict(n.terminal(CONTROL_B_SOCKET, CONTROL_B), controlBMv, c, controlMv))))
            return invalid(old, suppliedMv);
        // Judged over all elements regardless of switch state, so an open switch still counts as a
        // path.
        boolean reachable = n.hasTerminalPath(s, r, out);
        boolean[] switches = new boolean[n.switchCount];
        double[] voltage = null;
        boolean converged = false;
        // Switches start open and are recomputed from each solution until two passes agree;
        // switches still flipping after 16 passes make the board invalid.
        for (int i = 0; i < MAX_SWITCH_ITERATIONS; i++) {
            voltage = solve(n, s, r, c, twoControls ? n.terminal(CONTROL_B_SOCKET, CONTROL_B) : -1, suppliedMv, controlMv, controlBMv, old, switches);
            // Null means a singular system or too many unknowns.
            if (voltage == null) return off(old);
            boolean[] next = switches.clone();
            for (Element e : n.elements) if (e.kind == Kind.SWITCH)
                next[e.index] = voltage[e.gate] - (d.usesSocketTopology() || twoControls ? voltage[r] : voltage[e.a]) >= GATE_THRESHOLD_MV;
            if (Arrays.equals(switches, next)) { converged = true; break; }
            switches = next;
        }
        if (!converged) return invalid(old, suppliedMv);

        // Uses the pre-step history, matching the capacitor sources used in the solve.
        long ua = Math.round(sourceUa(n, voltage, s, old, switches));
        int[] now = old.clone();
        for (Element e : n.elements) if (e.kind == Kind.CAP) now[e.index] = clamp(voltage[e.a] - voltage[e.b]);
        // With no positive supply the capacitors still relax through the solve, but nothing is
        // reported connected or active.
        if (suppliedMv <= 0) return new Result(new State(false, false, 0, 0, charge(now, 24000)), now, 0);
        // Conductances are 1e9 over milliohms, so this total over 1,000,000 is milliamps: a 1,000
        // milliohm resistor across 24000 mV gives 24,000 mA.
        int ma = Math.clamp(ua / 1_000_000L, 0, Integer.MAX_VALUE);
        // Back to milliohms: 24000 mV at that current gives 1,000, the lower clamp; no current
        // reports the 10,000,000 ceiling.
        int r0 = ua <= 0 ? 10_000_000 : Math.clamp(suppliedMv * 1_000_000_000L / ua, 1_000, 10_000_000);
        // Active from 45% of supply, e.g. 10800 mV on 24000 mV.
        boolean active = reachable && voltage[out] >= suppliedMv * .45;
        return new Result(new State(reachable, active, r0, ma, charge(now, suppliedMv)),
                now, out >= 0 ? clamp(voltage[out]) : 0);
    }

    /** Deterministic gate path: no passives, transient charge or analog solver is involved. */
    private static Result evaluateGates(BoardDesign design, int suppliedMv, int controlAMv, int controlBMv) {
        // Gates mixed with analog components, or a non-positive supply, are reported off.
        if (!design.components().isEmpty() || suppliedMv <= 0) return off(new int[0]);
        Copper copper = Copper.create(design);
        int s = copper.terminal(SUPPLY_SOCKET, SUPPLY), r = copper.terminal(RETURN_SOCKET, RETURN),
                a = copper.terminal(CONTROL_SOCKET, CONTROL), b = copper.terminal(CONTROL_B_SOCKET, CONTROL_B),
                out = copper.terminal(OUTPUT_SOCKET, OUTPUT);
        // Supply and return may be absent since drive() ignores negative nets, but both controls
        // and the output must exist.
        if (a < 0 || b < 0 || out < 0) return off(new int[0]);
        // Per-gate output level: -1 while unknown, else 0 or 1.
        int[] echo = new int[design.gates().size()];
        Arrays.fill(echo, -1);
        boolean converged = false;
        // One pass per gate plus one; a network still changing after that, such as a toggling
        // loop, is invalid.
        for (int pass = 0; pass <= design.gates().size(); pass++) {
            int[] driven = new int[copper.count];
            Arrays.fill(driven, -1);
            drive(driven, s, 1); drive(driven, r, 0); drive(driven, a, controlAMv >= GATE_THRESHOLD_MV ? 1 : 0);
            drive(driven, b, controlBMv >= GATE_THRESHOLD_MV ? 1 : 0);
            // Only already-resolved outputs drive, so a gate fed by an unresolved gate waits for a
            // later pass.
            for (int i = 0; i < echo.length; i++) if (echo[i] >= 0) {
                BoardDesign.PlacedGate g = design.gates().get(i);
                drive(driven, copper.gate(g, "out", g.output()), echo[i]);
            }
            // A shorted gate network is physically invalid; refuse it rather than choosing a winner.
            if (Arrays.stream(driven).anyMatch(v -> v == 2)) return invalid(new int[0], suppliedMv);
            int[] next = echo.clone();
            for (int i = 0; i < next.length; i++) {
                BoardDesign.PlacedGate g = design.gates().get(i);
                int inputA = driven[copper.gate(g, "a", g.inputA())];
                // Single-input gates read input B as 0.
                int inputB = g.inputB().map(point -> driven[copper.gate(g, "b", point)]).orElse(0);
                // An undriven or shorted input keeps the gate's previous level for this pass.
                if (inputA < 0 || inputA >= 2 || inputB < 0 || inputB >= 2) continue;
                next[i] = g.definition().output(inputA == 1, inputB == 1) ? 1 : 0;
            }
            if (Arrays.equals(echo, next)) { converged = true; break; }
            echo = next;
        }
        // Every gate must have resolved; one still at -1 never had both inputs driven.
        if (!converged || Arrays.stream(echo).anyMatch(v -> v < 0)) return invalid(new int[0], suppliedMv);
        // Levels are rebuilt with every settled output to catch shorts and read the output net,
        // which must be driven.
        int[] driven = new int[copper.count];
        Arrays.fill(driven, -1);
        drive(driven, s, 1); drive(driven, r, 0); drive(driven, a, controlAMv >= GATE_THRESHOLD_MV ? 1 : 0);
        drive(driven, b, controlBMv >= GATE_THRESHOLD_MV ? 1 : 0);
        for (int i = 0; i < echo.length; i++) {
            BoardDesign.PlacedGate g = design.gates().get(i);
            drive(driven, copper.gate(g, "out", g.output()), echo[i]);
        }
        if (Arrays.stream(driven).anyMatch(v -> v == 2) || driven[out] < 0) return invalid(new int[0], suppliedMv);
        long current = 0;
        for (BoardDesign.PlacedGate g : design.gates()) {
            boolean av = driven[copper.gate(g, "a", g.inputA())] == 1;
            boolean bv = g.inputB().map(point -> driven[copper.gate(g, "b", point)] == 1).orElse(false);
            // Each gate design's measured draw at its present input levels is added up.
            current += GateVerification.measureRaw(g.definition().design(), av, bv).currentMilliamps();
        }
        int milliamps = Math.clamp(current, 0, Integer.MAX_VALUE);
        // Supply over milliamps times 1,000 gives milliohms: 24000 mV at 24 mA gives 1,000,000.
        int ohms = milliamps == 0 ? 10_000_000 : Math.clamp(suppliedMv * 1_000L / milliamps, 1_000, 10_000_000);
        boolean high = driven[out] == 1;
        return new Result(new State(true, high, ohms, milliamps, 1000), new int[0], high ? suppliedMv : 0);
    }
    /**
     * Levels are -1 undriven, 0 or 1, and 2 once two different levels meet; 2 stays because any
     * later level differs from it.
     */
    private static void drive(int[] driven, int net, int value) {
        if (net < 0) return;
        if (driven[net] < 0) driven[net] = value;
        else if (driven[net] != value) driven[net] = 2;
    }

    /**
     * True only when both terminals exist, share a net and need different voltages.
     */
    private static boolean conflict(int ia, int va, int ib, int vb) { return ia >= 0 && ia == ib && va != vb; }
    /**
     * Each capacitor decays 2% by integer division, so 1000 becomes 980 and 1 becomes 0; charge is
     * judged against 24000 mV.
     */
    private static Result off(int[] caps) { int[] next = caps.clone(); for (int i = 0; i < next.length; i++) next[i] = next[i] * 98 / 100; return new Result(new State(false, false, 0, 0, charge(next, 24000)), next, 0); }
    /**
     * Capacitors are kept as they were; charge is judged against the supply, at least 1 mV.
     */
    private static Result invalid(int[] caps, int suppliedMv) { int[] unchanged = caps.clone(); return new Result(new State(false,false,0,0,charge(unchanged, Math.max(1, suppliedMv))),unchanged,0); }
    private static int clamp(double v){return Math.clamp(Math.round(v),-100000,100000);}
    /**
     * Mean absolute capacitor voltage as permille of mv: 12000 and 24000 mV on 24000 give
     * 36000*1000/48000 = 750; no capacitors report 1000.
     */
    private static int charge(int[]caps,int mv){if(caps.length==0)return 1000;long s=0;for(int c:caps)s+=Math.abs((long)c);return Math.clamp(s*1000/Math.max(1L,(long)caps.length*Math.max(1,mv)),0,1000);}

    /**
     * Supply, return (at 0) and distinct control nets are fixed; other reachable nets are
     * unknowns. The result holds every net's millivolts, with nets outside the solve left at 0.
     */
    private static double[] solve(Net n, int s, int r, int c, int cb, int sv,int cv,int cbv, int[] caps, boolean[] sw) {
        boolean[]fixed=new boolean[n.count]; double[]fv=new double[n.count]; fixed[s]=true;fv[s]=sv;fixed[r]=true;
        // A control net coinciding with supply or return keeps that net's voltage; evaluate has
        // already rejected differing voltages there.
        if(c>=0&&c!=s&&c!=r){fixed[c]=true;fv[c]=cv;} if(cb>=0&&cb!=s&&cb!=r&&cb!=c){fixed[cb]=true;fv[cb]=cbv;}
        // This numbering is replaced after the reachability pass.
        int[] ix=new int[n.count]; Arrays.fill(ix,-1); int m=0; for(int i=0;i<n.count;i++) if(!fixed[i]) ix[i]=m++;

        // Only nets reachable from a driven net take part in the solve.
        boolean[] on=new boolean[n.count]; ArrayDeque<Integer> open=new ArrayDeque<>();
        // Nets with no element path to a fixed net would form all-zero or floating blocks that
        // make the matrix singular.
        for(int i=0;i<n.count;i++) if(fixed[i]){on[i]=true;open.add(i);} while(!open.isEmpty()){int cur=open.removeFirst(); for(Element e:n.elements) if(e.a==cur||e.b==cur){int other=e.a==cur?e.b:e.a; if(!on[other]){on[other]=true;open.add(other);}}}
        Arrays.fill(ix,-1); m=0; for(int i=0;i<n.count;i++) if(on[i]&&!fixed[i]) ix[i]=m++;
        // More than 192 unknowns is refused with null.
        if(m>192) return null;

        double[][]a=new double[m][m]; double[]b=new double[m]; for(Element e:n.elements){
            // Open switches keep a tiny conductance so nets reached only through them still have a
            // nonzero row.
            double g=e.kind==Kind.SWITCH?(sw[e.index]?e.g:OPEN_US):e.g; conduct(a,b,ix,fixed,fv,e.a,e.b,g);
            // Companion model: conductance g plus a source of g times the previous voltage, so a
            // capacitor holding its old voltage passes no current.
            if(e.kind==Kind.CAP)current(b,ix,fixed,e.a,e.b,g*caps[e.index]);
        }
        double[]x=gauss(a,b); if(x==null)return null; double[]out=fv.clone(); for(int i=0;i<n.count;i++) if(!fixed[i]&&ix[i]>=0)out[i]=x[ix[i]]; return out;
    }
    /**
     * Conductance stamp: +g on both diagonals and -g across the pair.
     */
    private static void conduct(double[][]a,double[]b,int[]ix,boolean[]f,double[]fv,int p,int q,double g){st(a,b,ix,f,fv,p,p,g);st(a,b,ix,f,fv,q,q,g);st(a,b,ix,f,fv,p,q,-g);st(a,b,ix,f,fv,q,p,-g);}
    /**
     * Only unknown rows are stamped; a fixed column moves v times its voltage to the right-hand
     * side and an excluded column is dropped.
     */
    private static void st(double[][]a,double[]b,int[]ix,boolean[]f,double[]fv,int r,int c,double v){if(ix[r]<0||f[r])return;if(f[c])b[ix[r]]-=v*fv[c];else if(ix[c]>=0)a[ix[r]][ix[c]]+=v;}
    /**
     * Injects current into p and draws it from q, skipping fixed or excluded nets.
     */
    private static void current(double[]b,int[]ix,boolean[]f,int p,int q,double i){if(!f[p]&&ix[p]>=0)b[ix[p]]+=i;if(!f[q]&&ix[q]>=0)b[ix[q]]-=i;}
    /**
     * Gaussian elimination with partial pivoting, done in place on a and b; a pivot under 1e-10
     * returns null, and an empty system yields an empty solution.
     */
    private static double[] gauss(double[][]a,double[]b){for(int p=0;p<b.length;p++){int k=p;for(int r=p+1;r<b.length;r++)if(Math.abs(a[r][p])>Math.abs(a[k][p]))k=r;if(Math.abs(a[k][p])<1e-10)return null;double[]tr=a[p];a[p]=a[k];a[k]=tr;double tb=b[p];b[p]=b[k];b[k]=tb;for(int r=p+1;r<b.length;r++){double f=a[r][p]/a[p][p];for(int c=p;c<b.length;c++)a[r][c]-=f*a[p][c];b[r]-=f*b[p];}}double[]x=new double[b.length];for(int r=b.length-1;r>=0;r--){double s=b[r];for(int c=r+1;c<b.length;c++)s-=a[r][c]*x[c];x[r]=s/a[r][r];}return x;}
    /**
     * Sums current leaving the supply through each touching element, signed by which end is the
     * supply and less capacitor history; a negative total reports 0.
     */
    private static double sourceUa(Net n,double[]v,int s,int[]caps,boolean[]sw){double t=0;for(Element e:n.elements)if(e.a==s||e.b==s){double g=e.kind==Kind.SWITCH?(sw[e.index]?e.g:OPEN_US):e.g;double h=e.kind==Kind.CAP?caps[e.index]:0;t+=(e.a==s?1:-1)*g*(v[e.a]-v[e.b]-h);}return Math.max(0,t);}

    private enum Kind { RESISTOR, CAP, SWITCH }
    /**
     * A grid point on one of two layers; h carries the trace's horizontal flag, and pins and pads
     * join both layers.
     */
    private record Node(BoardDesign.Point p, boolean h) {}
    /**
     * Capacitor conductance is microfarads times this divisor.
     */
    private static final int CAP_STEP_DIVISOR = 20;
    private static final int MAX_SWITCH_ITERATIONS = 16;
    private static final double OPEN_US = .000001;
    /**
     * gate is the third pin's net or -1; index is the capacitor or switch slot, 0 for resistors.
     */
    private record Element(int a,int b,int gate,Kind kind,double g,int index){}
    private static final class Net {
        final Map<Node,Integer>nodes; final Map<SocketRef,Integer>sockets; final List<Element>elements; final int count,capCount,switchCount;
        Net(Map<Node,Integer>n,Map<SocketRef,Integer>s,List<Element>e,int c,int cap,int sw){nodes=n;sockets=s;elements=e;count=c;capCount=cap;switchCount=sw;}
        /**
         * Looks up the horizontal node; pins and pads join both layers, so either would match.
         */
        int at(BoardDesign.Point p){Integer n=nodes.get(new Node(p,true));return n==null?-1:n;}
        int terminal(SocketRef ref,BoardDesign.Point legacyPoint){return sockets.isEmpty()?at(legacyPoint):sockets.getOrDefault(ref,-1);}
        /**
         * Same traversal as the solve's reachability; needs both return and output reached from
         * supply.
         */
        boolean hasTerminalPath(int s,int r,int out){boolean[]seen=new boolean[count];ArrayDeque<Integer>open=new ArrayDeque<>();seen[s]=true;open.add(s);while(!open.isEmpty()){int cur=open.removeFirst();for(Element e:elements)if(e.a==cur||e.b==cur){int other=e.a==cur?e.b:e.a;if(!seen[other]){seen[other]=true;open.add(other);}}}return seen[r]&&seen[out];}
        static Net create(BoardDesign d,boolean twoControls){
            if(d.usesSocketTopology()) return createSockets(d);
            // Horizontal and vertical layers join at pins, terminals and at points where
            // exactly two perpendicular traces meet.
            int max=12*8*2; int[]p=new int[max]; for(int i=0;i<max;i++)p[i]=i;
            // Ids cover 12 by 8 points on two layers; each trace joins its endpoints on its own
            // layer.
            for(BoardDesign.Trace t:d.traces())join(p,id(t.a(),t.horizontal()),id(t.b(),t.horizontal()));
            Set<BoardDesign.Point>physical=new HashSet<>(); d.components().forEach(c->physical.addAll(c.pins()));
            for(BoardDesign.Point p2:physical)join(p,id(p2,true),id(p2,false));
            List<BoardDesign.Point>pads=twoControls?List.of(SUPPLY,CONTROL,CONTROL_B,RETURN,OUTPUT):List.of(SUPPLY,CONTROL,RETURN,OUTPUT);
            for(BoardDesign.Point p2:pads)join(p,id(p2,true),id(p2,false));
            // Exactly two traces ending at a point with perpendicular orientations bridge the
            // layers; parallel pairs or three or more do not.
            for(int y=0;y<8;y++)for(int x=0;x<12;x++){BoardDesign.Point point=new BoardDesign.Point(x,y);List<BoardDesign.Trace>t=d.traces().stream().filter(tr->tr.a().equals(point)||tr.b().equals(point)).toList();if(t.size()==2&&t.getFirst().horizontal()!=t.getLast().horizontal())join(p,id(point,true),id(point,false));}
            // Only nodes touched by traces, pins or pads get nets.
            Set<Node>used=new HashSet<>(); for(BoardDesign.Trace t:d.traces()){used.add(new Node(t.a(),t.horizontal()));used.add(new Node(t.b(),t.horizontal()));}
            for(BoardDesign.PlacedComponent c:d.components())for(BoardDesign.Point p2:c.pins()){used.add(new Node(p2,true));used.add(new Node(p2,false));}
            for(BoardDesign.Point p2:pads){used.add(new Node(p2,true));used.add(new Node(p2,false));}
            // Nets are numbered densely from 0 in the order roots are met while iterating the set.
            Map<Node,Integer>n=new HashMap<>();Map<Integer,Integer>map=new HashMap<>();for(Node node:used)n.put(node,map.computeIfAbsent(find(p,id(node.p,node.h)),k->map.size()));
            // Pins 0 and 1 are element ends; any type other than resistor or capacitor becomes a
            // switch gated by pin 2. A 1,000,000 milliohm resistor gets conductance 1,000.
            List<Element>e=new ArrayList<>();int c=0,s=0;for(BoardDesign.PlacedComponent pc:d.components()){List<BoardDesign.Point>pins=pc.pins();int a=n.get(new Node(pins.getFirst(),true)),b=n.get(new Node(pins.get(1),true));if(pc.type()==BoardComponent.RESISTOR)e.add(new Element(a,b,-1,Kind.RESISTOR,1_000_000_000.0/pc.type().resistanceMilliohms,0));else if(pc.type()==BoardComponent.CAPACITOR)e.add(new Element(a,b,-1,Kind.CAP,pc.type().capacitanceMicrofarads*CAP_STEP_DIVISOR,c++));else e.add(new Element(a,b,n.get(new Node(pins.get(2),true)),Kind.SWITCH,1_000_000_000.0/pc.type().resistanceMilliohms,s++));}
            return new Net(n,Map.of(),e,map.size(),c,s);
        }
        private static Net createSockets(BoardDesign d){
            // Sockets get raw indexes, links union them, and nets are renumbered densely;
            // component pins are indexed refs 0, 1 and 2.
            List<BoardDesign.Socket>sockets=d.sockets(); Map<SocketRef,Integer>raw=new HashMap<>(); for(var socket:sockets)raw.put(socket.ref(),raw.size());
            int[]parent=new int[raw.size()]; for(int i=0;i<parent.length;i++)parent[i]=i; for(Link l:d.links())join(parent,raw.get(l.a()),raw.get(l.b()));
            Map<Integer,Integer>map=new HashMap<>();Map<SocketRef,Integer>net=new HashMap<>();for(var e:raw.entrySet())net.put(e.getKey(),map.computeIfAbsent(find(parent,e.getValue()),k->map.size()));
            List<Element>e=new ArrayList<>();int c=0,s=0;for(BoardDesign.PlacedComponent pc:d.components()){int a=net.get(SocketRef.indexed(pc.id(),0)),b=net.get(SocketRef.indexed(pc.id(),1));if(pc.type()==BoardComponent.RESISTOR)e.add(new Element(a,b,-1,Kind.RESISTOR,1_000_000_000.0/pc.type().resistanceMilliohms,0));else if(pc.type()==BoardComponent.CAPACITOR)e.add(new Element(a,b,-1,Kind.CAP,pc.type().capacitanceMicrofarads*CAP_STEP_DIVISOR,c++));else e.add(new Element(a,b,net.get(SocketRef.indexed(pc.id(),2)),Kind.SWITCH,1_000_000_000.0/pc.type().resistanceMilliohms,s++));}
            return new Net(Map.of(),net,e,map.size(),c,s);
        }
        /**
         * Row-major point index doubled, horizontal even and vertical odd: (3,2) gives 54 and 55.
         */
        private static int id(BoardDesign.Point p,boolean h){return((p.y()*12)+p.x())*2+(h?0:1);}
        /**
         * Find with path halving.
         */
        private static int find(int[]p,int i){while(p[i]!=i){p[i]=p[p[i]];i=p[i];}return i;}
        /**
         * b's root goes beneath a's.
         */
        private static void join(int[]p,int a,int b){a=find(p,a);b=find(p,b);if(a!=b)p[b]=a;}
    }

    /** Copper connectivity for boards built from gates. */
    private static final class Copper {
        final Map<Node,Integer>nodes; final Map<SocketRef,Integer>sockets; final int count;
        Copper(Map<Node,Integer>nodes,Map<SocketRef,Integer>sockets,int count){this.nodes=nodes;this.sockets=sockets;this.count=count;}
        int at(BoardDesign.Point p){return nodes.getOrDefault(new Node(p,true),-1);}
        int terminal(SocketRef ref,BoardDesign.Point fallback){return sockets.isEmpty()?at(fallback):sockets.getOrDefault(ref,-1);}
        /**
         * Socket designs resolve gate pins by named refs with roles a, b and out; grid designs use
         * the gate's point.
         */
        int gate(BoardDesign.PlacedGate g,String role,BoardDesign.Point fallback){return sockets.isEmpty()?at(fallback):sockets.getOrDefault(SocketRef.named(g.id(),role),-1);}
        static Copper create(BoardDesign design){
            // Socket designs use the same union-find over links as Net, with no grid nodes.
            if(design.usesSocketTopology()){ Map<SocketRef,Integer>raw=new HashMap<>(); for(var s:design.sockets())raw.put(s.ref(),raw.size()); int[]p=new int[raw.size()]; for(int i=0;i<p.length;i++)p[i]=i; for(Link l:design.links())Net.join(p,raw.get(l.a()),raw.get(l.b())); Map<Integer,Integer>map=new HashMap<>(); Map<SocketRef,Integer>nets=new HashMap<>(); for(var e:raw.entrySet())nets.put(e.getKey(),map.computeIfAbsent(Net.find(p,e.getValue()),k->map.size())); return new Copper(Map.of(),nets,map.size()); }
            int max=12*8*2; int[]p=new int[max]; for(int i=0;i<max;i++)p[i]=i;
            for(var t:design.traces())Net.join(p,Net.id(t.a(),t.horizontal()),Net.id(t.b(),t.horizontal()));
            // All five pads are bridged regardless of input count, plus every gate pin.
            Set<BoardDesign.Point>pads=new HashSet<>(List.of(SUPPLY,CONTROL,CONTROL_B,RETURN,OUTPUT)); design.gates().forEach(g->pads.addAll(g.pins()));
            for(BoardDesign.Point pad:pads)Net.join(p,Net.id(pad,true),Net.id(pad,false));
            for(int y=0;y<8;y++)for(int x=0;x<12;x++){BoardDesign.Point p2=new BoardDesign.Point(x,y); List<BoardDesign.Trace>t=design.traces().stream().filter(tr->tr.a().equals(p2)||tr.b().equals(p2)).toList(); if(t.size()==2&&t.getFirst().horizontal()!=t.getLast().horizontal())Net.join(p,Net.id(p2,true),Net.id(p2,false));}
            Set<Node>used=new HashSet<>(); for(var t:design.traces()){used.add(new Node(t.a(),t.horizontal()));used.add(new Node(t.b(),t.horizontal()));} for(var pad:pads){used.add(new Node(pad,true));used.add(new Node(pad,false));}
            // Only trace ends and pads get nets, numbered densely as in Net.
            Map<Node,Integer>nodes=new HashMap<>();Map<Integer,Integer>roots=new HashMap<>(); for(Node n:used)nodes.put(n,roots.computeIfAbsent(Net.find(p,Net.id(n.p,n.h)),k->roots.size())); return new Copper(nodes,Map.of(),roots.size());
        }
    }
}
