package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** A process: one Volt VM, its globals and loaded modules, its windows,
 *  its event queue and its accounting. */
public final class Process {
    /** Events a process may hold undelivered before the oldest is
     *  dropped. */
    public static final int MAX_EVENTS = 256;

    public enum State { READY, WAITING, DONE }

    /** What a WAITING process is blocked on. */
    sealed interface Wait permits WaitEvents, WaitSleep, WaitChild, WaitLine,
            WaitExit, WaitDevice {}
    /** Resume when events arrive or the deadline passes. */
    record WaitEvents(long deadline) implements Wait {}
    record WaitSleep(long until) implements Wait {}
    record WaitChild(int pid) implements Wait {}
    record WaitLine() implements Wait {}
    /** Waiting on a device request ticket. */
    record WaitDevice(long ticket) implements Wait {}
    record WaitExit(int code) implements Wait {}

    final int pid;
    final String name;
    final String path;
    final Process parent;
    final List<String> args;

    final Map<String, Object> globals = new HashMap<>();
    final Map<String, Object> modules = new HashMap<>();
    final List<Window> windows = new ArrayList<>();

    final ArrayDeque<VMap> events = new ArrayDeque<>();
    /** timer id → timer data; sorted by id. */
    final Map<Integer, long[]> timers = new TreeMap<>();
    /** What this process is listening for. */
    final Set<Object> listens = new HashSet<>();
    /** File paths this process wants watched. */
    final Set<String> watching = new LinkedHashSet<>();

    Vm vm;
    String cwd;
    Tty tty;
    State state = State.READY;
    Wait wait;
    int exitCode;
    String error;

    /** Accounting. */
    long cpuTotal;
    int cpuRecent;
    double load;
    final long started;

    Process(int pid, String name, String path, Process parent,
            List<String> args, String cwd, long now) {
        this.pid = pid;
        this.name = name;
        this.path = path;
        this.parent = parent;
        // The argument list is copied, so later changes to the caller's list do not reach the
        // process.
        this.args = List.copyOf(args);
        this.cwd = cwd;
        this.started = now;
    }

    public int pid() { return pid; }
    public String name() { return name; }
    public String path() { return path; }
    public State state() { return state; }
    public double load() { return load; }
    /**
     * 0 stands for no parent.
     */
    public int parentPid() { return parent == null ? 0 : parent.pid; }

    /** A short status word for process listings. */
    public String status() {
        return switch (state) {
            case DONE -> "done";
            case READY -> "running";
            // A WAITING process without a wait reason is listed as waiting.
            default -> switch (wait) {
                case null -> "waiting";
                case WaitLine l -> "input";
                case WaitEvents e -> "idle";
                case WaitSleep s -> "sleeping";
                case WaitChild c -> "waiting";
                case WaitExit x -> "exiting";
                case WaitDevice d -> "device";
            };
        };
    }

    /** A completed import: the module's value is cached by path. */
    void returned(Object tag, Object value) {
        if (tag instanceof Vm.Import i) {
            // Only imports are cached; other return tags are ignored.
            modules.put(i.path(), value);
        }
    }

    /** Post an event to this process: oldest dropped at the cap, nothing
     *  kept once the process is done. */
    void post(VMap event) {
        // A finished process keeps no events.
        if (state == State.DONE) return;
        // At the cap the oldest event is dropped, so the queue stays at 256 and always keeps the
        // newest.
        if (events.size() >= MAX_EVENTS) events.pollFirst();
        events.addLast(event);
    }
}
