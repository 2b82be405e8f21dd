package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One running Volt program: its VM, name, arguments, windows, event queue and
 * scheduling state.
 *
 * @see Tty
 * @see Kernel
 */
public final class Process {
    public enum State { READY, WAITING, DONE }

    /** What a waiting process is waiting for. */
    sealed interface Wait permits WaitEvents, WaitSleep, WaitChild, WaitLine, WaitExit, WaitDevice {}
    record WaitEvents(long deadline) implements Wait {}
    record WaitSleep(long until) implements Wait {}
    record WaitChild(int pid) implements Wait {}
    /** Waiting for the next submitted input line. */
    record WaitLine() implements Wait {}
    /** Exiting with this code. */
    record WaitExit(int code) implements Wait {}
    /** Waiting for a device reply; the ticket names which reply. */
    record WaitDevice(long ticket) implements Wait {}

    final int pid;
    final String name;
    final String path;
    /** The parent process, or null for a root process. */
    final Process parent;
    /** The argument strings passed at launch. */
    final List<String> args;

    /** The Volt VM running this process. */
    Vm vm;
    /** The working directory. */
    String cwd;
    /** The terminal this process is attached to. */
    Tty tty;
    State state = State.READY;
    Wait wait;
    int exitCode;
    String error;
    long cpuTotal;
    int cpuRecent;
    /** Launch time. */
    final long started;

    Process(int pid, String name, String path, Process parent, List<String> args, String cwd, long started) {
        this.pid = pid; this.name = name; this.path = path; this.parent = parent;
        // Arguments are copied into an unmodifiable list so the caller cannot change them later.
        this.args = List.copyOf(args); this.cwd = cwd; this.started = started;
    }

    public int pid() { return pid; }

    public String name() { return name; }

    public String path() { return path; }

    public State state() { return state; }

    public double load() { return load; }

    /** This process's share of the machine's load. */
    double load;

    /** The parent pid, 0 for a root process. */
    public int parentPid() { return parent == null ? 0 : parent.pid; }

    /** What this process is doing: done, running, idle (waiting for events),
     *  sleeping, waiting, input, exiting or device. */
    public String status() {
        if (state == State.DONE) return "done";
        if (state == State.READY) return "running";
        // A waiting process with no wait set still reports "waiting".
        return switch (wait) {
            case null -> "waiting";
            case WaitEvents we -> "idle";
            case WaitSleep ws -> "sleeping";
            case WaitChild wc -> "waiting";
            case WaitLine wl -> "input";
            case WaitExit wx -> "exiting";
            case WaitDevice wd -> "device";
        };
    }

    /** Upper bound on queued-but-undelivered events, so a process that never reads them cannot grow its queue forever. */
    public static final int MAX_EVENTS = 256;

    /** Queued events, in arrival order, oldest dropped past {@link #MAX_EVENTS}. */
    final ArrayDeque<VMap> events = new ArrayDeque<>();
    /** This process's timers, by timer id. */
    final Map<Integer, long[]> timers = new HashMap<>();
    /** Objects this process listens to. */
    final Set<Object> listens = new HashSet<>();
    /** This process's globals. */
    final Map<String, Object> globals = new HashMap<>();
    /** This process's loaded modules. */
    final Map<String, Object> modules = new HashMap<>();
    /** Windows this process owns. */
    final List<Window> windows = new ArrayList<>();

    void post(VMap event) {
        // Finished processes drop events instead of queueing them.
        if (state == State.DONE) return;
        // At the cap the oldest event is dropped before adding, so the queue holds at most 256 and
        // the newest always gets in.
        if (events.size() >= MAX_EVENTS) events.pollFirst(); // shed the oldest under flood
        events.addLast(event);
    }
}
