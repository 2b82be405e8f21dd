package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.net.Frame;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.Heap;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;
import com.melnevex.tech.volt.VoltRandom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Hard Hoof OS: the kernel of one computer. It boots (POST) when power comes, then runs every
 * process's Volt machine in bounded slices each tick, wakes the ones whose wait is over
 * (sleep, events, timers, child exits, terminal lines, device answers), keeps the windows, the
 * terminals, the log, the toasts, the themes and the apps, and queues device calls for the host to
 * service on the server thread. {@link KernelImage} writes all of it down and reads it back.
 */
public final class Kernel {

    public enum State { OFF, POST, RUNNING }

    /** An app on the desktop: a program found under an apps folder or /bin. */
    public record App(String name, String path, String icon, int x, int y) {}

    /** A shell command in the catalog the desktop shows. */
    public record Command(String name, String summary) {}

    /** A notification shown until the tick {@code until}. */
    public record Toast(String text, long until) {}

    /** A device call waiting for the host to run it. */
    public record DeviceRequest(int pid, long ticket, String deviceId, String op, List<Object> args) {}

    /** A device call's outcome: its value, or the error it gave. */
    public record DeviceAnswer(Object value, String error) {}

    /** A device this kernel watches: the revision and status it last reported. */
    public static final class Watched {
        /**
         * The revision and status the watched device last reported.
         */
        long revision;
        Object status;
    }

    /** Ticks the power-on self test takes before the desktop starts. */
    static final int POST_TICKS = 20;
    static final int MAX_LOG = 200;
    static final int MAX_TOASTS = 4;
    static final int TOAST_TICKS = 100;
    static final int NOTES_PER_TICK = 12;
    static final int MAX_PROCESSES = 64;
    /** Ticks between two surveys of the surroundings. */
    static final int SURVEY_TICKS = 20;

    private final Machine machine;
    final Display display = new Display();
    private final Vfs vfs = new Vfs();
    private final Map<String, Object> builtins;
    private final VMap colors = new VMap();

    State state = State.OFF;
    int postTicks;
    long ticks;
    int nextPid = 1;
    int nextTty = 1;
    int nextTimer = 1;
    String clipboard = "";
    double load;
    boolean rebootRequested;

    long revision;
    long appsRevision;
    long toastRevision;
    long themeRevision;
    long commandsRevision;
    int lockOwner;

    String user = "user";
    UUID operator;
    String operatorName;
    long operatorAt;

    /**
     * Half of Long.MIN_VALUE lets the first survey pass without ticks - lastSurvey overflowing.
     */
    long lastSurvey = Long.MIN_VALUE / 2;
    int netSends;
    int notesThisTick;
    long nextTicket = 1;
    /**
     * A fixed seed; restoreRandom replaces the state and sets seeded.
     */
    final VoltRandom random = new VoltRandom(VoltRandom.seedOf("hard hoof"));
    boolean seeded;
    long owed;
    long instructions;
    long trace;
    boolean measureDue;
    boolean woken;
    boolean netBacklog;
    long idleTicks;
    long envAt = Long.MIN_VALUE / 2;
    Reading envReading;

    Theme theme = Theme.DEFAULT;
    private final List<Theme> themes = new ArrayList<>();
    List<Command> commands = List.of();
    final ArrayDeque<String> log = new ArrayDeque<>();
    final List<Toast> toasts = new ArrayList<>();
    final List<String> post = new ArrayList<>();
    List<App> apps = List.of();
    final Map<String, int[]> iconAt = new LinkedHashMap<>();
    Set<String> knownDevices = new LinkedHashSet<>();
    final Map<Integer, Integer> exitCodes = new LinkedHashMap<>();

    final Map<Integer, Process> processes = new LinkedHashMap<>();
    final Map<String, Closure> compiled = new HashMap<>();
    final ArrayDeque<DeviceRequest> deviceQueue = new ArrayDeque<>();
    final Map<Long, DeviceAnswer> deviceAnswers = new HashMap<>();
    final Map<String, Watched> watched = new LinkedHashMap<>();

    Heap heap;
    /** The bus as last serviced; not kept in an image. */
    DeviceBus bus;
    /** The earliest tick anything sleeping wants to run again. */
    long nextWake = Long.MIN_VALUE;
    private boolean quiet;
    private Runnable ring = () -> {};

    public Kernel(Machine machine) {
        this.machine = machine;
        mount();
        builtins = Syscalls.create(this);
        heap = newHeap();
        Syscalls.namedColors(colors);
    }

    /** A kernel read back from its image, running where it stopped. */
    public static Kernel restore(Machine machine, byte[] image) {
        Kernel k = new Kernel(machine);
        KernelImage.load(k, image);
        return k;
    }

    /** The whole kernel as bytes, for {@link #restore}. */
    public byte[] image() {
        return KernelImage.save(this);
    }

    private void mount() {
        vfs.mount("/", new Drive("flash", machine::rootKind, machine::internal, machine::setInternal));
        vfs.mount("/rom", new Drive("rom", () -> "ROM", RomImage::filesystem, null));
        for (int bay = 0; bay < machine.bays(); bay++) {
            int b = bay;
            // Bay 0 mounts at /disk, bay 1 at /disk2, and so on; drive names count from disk1.
            vfs.mount("/disk" + (bay == 0 ? "" : String.valueOf(bay + 1)),
                    new Drive("disk" + (bay + 1), () -> machine.mediaKind(b), () -> machine.media(b),
                            fs -> machine.setMedia(b, fs)));
        }
    }

    Heap newHeap() {
        // Sized by the machine's RAM. The supplier lists the VMs of the processes present when it
        // is called.
        return new Heap(machine.ramBytes(), () -> {
            List<Vm> out = new ArrayList<>();
            for (Process p : processes.values()) if (p.vm != null) out.add(p.vm);
            return out;
        });
    }

    // ---- accessors ---------------------------------------------------------------------------

    public Machine machine() { return machine; }
    public Vfs vfs() { return vfs; }
    public Display display() { return display; }
    public Heap heap() { return heap; }
    public State state() { return state; }
    public long ticks() { return ticks; }
    public double load() { return load; }
    public long appsRevision() { return appsRevision; }
    public long toastRevision() { return toastRevision; }
    public long themeRevision() { return themeRevision; }
    public long commandsRevision() { return commandsRevision; }
    public List<Command> commands() { return commands; }
    public List<App> apps() { return apps; }
    public List<Toast> toasts() { return List.copyOf(toasts); }
    public List<String> post() { return post; }
    public List<String> log() { return List.copyOf(log); }
    public Theme theme() { return theme; }
    public VMap colors() { return colors; }
    public String clipboard() { return clipboard; }
    public String user() { return user; }
    public UUID operator() { return operator; }
    public String operatorName() { return operatorName; }
    public long trace() { return trace; }
    public long instructions() { return instructions; }
    public long idleTicks() { return idleTicks; }
    public boolean seeded() { return seeded; }
    public boolean locked() { return lockOwner != 0; }
    Map<String, Object> builtins() { return builtins; }

    public Collection<Process> processes() { return List.copyOf(processes.values()); }

    public Process process(int pid) {
        Process p = processes.get(pid);
        // Finished processes read as absent.
        return p == null || p.state == Process.State.DONE ? null : p;
    }

    public long randomState() { return random.state(); }

    public void restoreRandom(long state) {
        random.setState(state);
        seeded = true;
    }

    /** A window's eye for the desktop: 1 while its terminal waits for a line, else 0. */
    public int eye(Window w) {
        return w.tty != null && w.tty.reader() != null ? 1 : 0;
    }

    /** A fresh event map of the given type. */
    public static VMap event(String type) {
        return new VMap().with("type", type);
    }

    /** What a finished terminal read gives the program: the line's text for enter, null for a
     *  cancel, and a map for a tab or a live edit. */
    static Object readResult(Tty.Result result) {
        return switch (result) {
            case Tty.Enter e -> e.text();
            case Tty.Cancel c -> null;
            case Tty.Tab t -> event("tab").with("text", t.text()).with("cursor", (double) t.cursor())
                    .with("choice", t.choice());
            case Tty.Edit e -> event("edit").with("text", e.text()).with("cursor", (double) e.cursor());
            default -> null;
        };
    }

    // ---- the host's side: power, ticks, devices ------------------------------------------------

    /** Power on starts the self test; power off ends every process at once. */
    public void setPowered(boolean on) {
        if (on && state == State.OFF) {
            state = State.POST;
            postTicks = 0;
            post.clear();
            post.add("Hard Hoof OS 2.0");
            post.add("CPU " + machine.clockHz() + " Hz, RAM " + machine.ramBytes() / 1024 + " KB");
            // The desktop sees the POST screen through the revision bump.
            touch();
            // The host is woken so the POST ticks start soon.
            ring.run();
        } else if (!on && state != State.OFF) {
            halt();
            state = State.OFF;
            touch();
        }
    }

    private void halt() {
        // Iterates a copy because finish removes each process from the map.
        for (Process p : new ArrayList<>(processes.values())) finish(p, -1, null);
        processes.clear();
        for (Window w : new ArrayList<>(display.windows())) display.close(w);
        deviceQueue.clear();
        deviceAnswers.clear();
        lockOwner = 0;
        // A fresh heap drops all memory held by the ended processes.
        heap = newHeap();
    }

    private void touch() { revision++; }

    /** Moves whenever anything the desktop is sent does: the kernel's own changes and lists, the
     *  POST log, the window list, and each window's content and terminal. A closed window's count
     *  stays in the kernel's own (see {@link #closeWindow(Window, boolean)}), so the sum only goes
     *  back when the state changes too. */
    public long revision() {
        long r = revision + appsRevision + toastRevision + themeRevision + commandsRevision + post.size() + display.revision();
        for (Window w : display.windows()) r += shown(w);
        return r;
    }

    /**
     * A window's share of revision(): its content count plus its terminal's.
     */
    private static long shown(Window w) { return w.contentRevision + (w.tty == null ? 0 : w.tty.revision()); }

    /** One server tick. */
    public void tick() {
        if (state == State.OFF) return;
        ticks++;
        // Per-tick limits for network sends and notes start over.
        netSends = 0;
        notesThisTick = 0;
        // A reboot halts and restarts POST, and does nothing else this tick.
        if (rebootRequested) {
            rebootRequested = false;
            halt();
            setPoweredAgain();
            return;
        }
        if (state == State.POST) {
            postTicks++;
            String fault = machine.postFault();
            if (fault != null) {
                // A fault is added once, not each tick, and it stalls POST. Since postTicks still
                // counts up, the machine boots on the first tick after the fault clears if 20
                // ticks have passed; the "Mounting" line is then skipped.
                if (post.isEmpty() || !post.getLast().equals(fault)) post.add(fault);
                return;
            }
            if (postTicks == POST_TICKS / 2) post.add("Mounting " + vfs.mounts().size() + " drives");
            if (postTicks >= POST_TICKS) boot();
            return;
        }
        // Each expired toast moves toastRevision.
        toasts.removeIf(t -> {
            boolean old = t.until() <= ticks;
            if (old) toastRevision++;
            return old;
        });
        // Timers and frames post their events before wakeWaiting, so a process waiting on events
        // gets them this same tick.
        timers();
        frames();
        wakeWaiting();
        run();
    }

    private void setPoweredAgain() {
        state = State.OFF;
        setPowered(true);
    }

    private void boot() {
        state = State.RUNNING;
        post.add("Ready");
        scanThemes();
        // A saved id that names no theme leaves the current one.
        String saved = vfs.exists("/etc/theme") ? vfs.read("/etc/theme").strip() : null;
        Theme t = saved == null ? null : find(saved);
        if (t != null) theme = t;
        theme.fill(colors);
        scanApps();
        touch();
        log("booted");
        // The /rom script starts before the /etc one. A failure in one is logged and does not stop
        // the other.
        for (String startup : List.of("/rom/startup.volt", "/etc/startup.volt")) {
            if (vfs.exists(startup)) {
                try {
                    spawn(startup, List.of(), null, null, "/");
                } catch (VoltException e) {
                    log(startup + ": " + e.describe());
                }
            }
        }
    }

    /** Runs the device calls queued since the last service, on the server thread. */
    public void serviceDevices() {
        // The bus is taken fresh on each service.
        bus = machine.bus();
        while (!deviceQueue.isEmpty()) {
            DeviceRequest q = deviceQueue.pollFirst();
            Device d = device(q.deviceId());
            DeviceAnswer a;
            if (d == null) {
                a = new DeviceAnswer(null, "device " + q.deviceId() + " is not connected");
            } else {
                try {
                    // Device errors of any kind become answers, so one failing call never stops
                    // the rest of the queue.
                    a = new DeviceAnswer(BusValues.out(d.call(q.op(), q.args())), null);
                } catch (DeviceException e) {
                    a = new DeviceAnswer(null, e.getMessage());
                } catch (RuntimeException e) {
                    a = new DeviceAnswer(null, "the device failed: " + e.getMessage());
                }
            }
            // Answers for processes that have ended are dropped.
            if (processes.containsKey(q.pid())) deviceAnswers.put(q.ticket(), a);
        }
    }

    /**
     * Whether no device call waits for the server thread: only then may the kernel run on a
     * worker thread (the host's pool), since devices are serviced in the world.
     */
    public boolean devicesSettled() {
        return deviceQueue.isEmpty();
    }

    /** The connected device with this id or label, or null. */
    public Device device(String id) {
        // An id match beats a label match on any device.
        List<Device> all = machine.bus().devices();
        for (Device d : all) {
            if (d.info().id().equals(id)) return d;
        }
        for (Device d : all) {
            if (id.equals(d.info().label())) return d;
        }
        return null;
    }

    long requestDevice(Process p, String deviceId, String op, List<Object> args) {
        long ticket = nextTicket++;
        // The args are copied, so later changes by the caller do not reach the queued request.
        deviceQueue.addLast(new DeviceRequest(p.pid, ticket, deviceId, op, List.copyOf(args)));
        ring.run();
        return ticket;
    }

    /** The host's wake-up call: rung whenever the kernel has work sooner than it said. */
    public void onRing(Runnable ring) {
        this.ring = ring == null ? () -> {} : ring;
    }

    /** Something arrived for the kernel (a frame, an answer): run the next tick in full. */
    public void wake() {
        woken = true;
        // Long.MIN_VALUE as nextWake means the kernel is due at once.
        nextWake = Long.MIN_VALUE;
    }

    /** While quiet (the host is unloaded), the kernel may be skipped over idle ticks. */
    public void quietSeconds(boolean quiet) {
        this.quiet = quiet;
    }

    /** The tick before which nothing will happen unless woken: every process waits on a time. */
    public long idleUntil() {
        // Pending input, device calls or answers mean work now.
        if (state != State.RUNNING || woken || !deviceQueue.isEmpty() || !deviceAnswers.isEmpty()) return ticks;
        // Capped at a quarter of Long.MAX_VALUE, so sums with the current tick stay clear of
        // overflow.
        long until = Long.MAX_VALUE / 4;
        for (Process p : processes.values()) {
            if (p.state == Process.State.READY || !p.events.isEmpty()) return ticks;
            if (p.wait instanceof Process.WaitSleep s) until = Math.min(until, s.until());
            else if (p.wait instanceof Process.WaitEvents e && e.deadline() >= 0) until = Math.min(until, e.deadline());
            else if (!(p.wait instanceof Process.WaitEvents) && !(p.wait instanceof Process.WaitLine)) return ticks;
            // Timers count even for processes waiting on a line or on events with no deadline.
            for (long[] t : p.timers.values()) until = Math.min(until, t[0]);
        }
        for (Toast t : toasts) until = Math.min(until, t.until());
        return until;
    }

    /** Skips up to {@code n} idle ticks at once; returns how many were skipped. */
    public long skipQuiet(long n) {
        // Stops one tick short, so the wake tick itself runs through tick(). With ticks 100,
        // idleUntil 150 and n 1000, it skips 49 and lands on 149.
        long span = Math.min(n, idleUntil() - ticks - 1);
        if (span <= 0) return 0;
        ticks += span;
        idleTicks += span;
        // Decays load as over that many idle ticks, capped at 64 steps (0.9^64 ≈ 0.0012).
        load *= Math.pow(0.9, Math.min(span, 64));
        return span;
    }

    /** The player at the keyboard, noted whenever they type. */
    public void noteOperator(UUID player, String name) {
        operator = player;
        operatorName = name;
        operatorAt = ticks;
        // A blank name keeps the previous user.
        if (name != null && !name.isBlank()) user = name;
    }

    public long operatorIdleSeconds() {
        // 20 ticks make a second. With no operator, the result still fits in a long when
        // multiplied by 20.
        return operator == null ? Long.MAX_VALUE / 20 : (ticks - operatorAt) / 20;
    }

    // ---- scheduling --------------------------------------------------------------------------

    private void timers() {
        for (Process p : processes.values()) {
            for (var e : p.timers.entrySet()) {
                long[] t = e.getValue();
                if (t[0] > ticks) continue;
                p.post(event("timer").with("id", (double) e.getKey()));
                // A repeating timer re-arms from now, so missed ticks fire it once, not once per
                // missed period. A one-shot timer is marked for removal.
                t[0] = t[1] > 0 ? ticks + t[1] : Long.MAX_VALUE;
            }
            // Removed after iterating, since entries cannot be removed inside the entry loop.
            p.timers.values().removeIf(t -> t[0] == Long.MAX_VALUE);
        }
    }

    /** Takes the frames waiting in each card to the processes listening on their port, or on "*". */
    private void frames() {
        List<Nic> cards = machine.nics();
        for (int i = 0; i < cards.size(); i++) {
            // Drains each card fully. Cards count from 1 in the event.
            for (Frame f = cards.get(i).poll(); f != null; f = cards.get(i).poll()) {
                for (Process p : processes.values()) {
                    // Ports are held as doubles, the Volt number type.
                    if (!p.listens.contains((double) f.port()) && !p.listens.contains("*")) continue;
                    p.post(event("net").with("card", (double) (i + 1)).with("from", f.from())
                            .with("from_hw", f.fromHw()).with("to", f.to()).with("port", (double) f.port())
                            .with("from_port", (double) f.fromPort()).with("data", BusValues.out(f.data())));
                }
            }
        }
    }

    private void wakeWaiting() {
        // Iterates a copy because a WaitExit finishes the process and removes it.
        for (Process p : new ArrayList<>(processes.values())) {
            if (p.state != Process.State.WAITING) continue;
            switch (p.wait) {
                case Process.WaitSleep s -> { if (s.until() <= ticks) resume(p, null); }
                case Process.WaitEvents e -> {
                    // One queued event per tick wakes the process, and it is the wait's result.
                    if (!p.events.isEmpty()) resume(p, p.events.pollFirst());
                    else if (e.deadline() >= 0 && e.deadline() <= ticks) resume(p, null);
                }
                case Process.WaitChild c -> {
                    // The child is gone; its code comes from exitCodes, or 0 once evicted from
                    // there.
                    if (process(c.pid()) == null) {
                        Integer code = exitCodes.get(c.pid());
                        resume(p, code == null ? 0.0 : (double) code);
                    }
                }
                case Process.WaitLine l -> {
                    // A process with no terminal gets a cancelled read, which resumes it with
                    // null.
                    Tty.Result r = p.tty == null ? new Tty.Cancel() : p.tty.takePending(p);
                    if (r != null) resume(p, readResult(r));
                }
                case Process.WaitDevice d -> {
                    DeviceAnswer a = deviceAnswers.remove(d.ticket());
                    if (a != null) {
                        // Set by hand because an error answer resumes the VM differently.
                        p.state = Process.State.READY;
                        p.wait = null;
                        if (a.error() != null) p.vm.resumeWithError(a.error());
                        else p.vm.resume(a.value());
                    }
                }
                case Process.WaitExit x -> finish(p, x.code(), null);
                // WAITING with no wait just makes the process ready.
                case null -> p.state = Process.State.READY;
            }
        }
    }

    private void resume(Process p, Object value) {
        p.state = Process.State.READY;
        p.wait = null;
        p.vm.resume(value);
    }

    /** Runs every ready process for its share of this tick's instructions. */
    private void run() {
        List<Process> ready = new ArrayList<>();
        for (Process p : processes.values()) if (p.state == Process.State.READY) ready.add(p);
        // The tick's budget is clockHz/20, at least 100; 20000 Hz gives 1000.
        int budget = Math.max(100, machine.clockHz() / 20);
        if (ready.isEmpty()) {
            idleTicks++;
            load *= 0.9;
            woken = false;
            return;
        }
        // Each ready process gets an equal share of at least 50, so many processes can exceed the
        // budget: 30 ready on 1000 run 50 each, 1500 in all.
        int share = Math.max(50, budget / ready.size());
        long used = 0;
        for (Process p : ready) {
            int ran;
            try {
                ran = p.vm.run(share);
            } catch (VoltException e) {
                // A thrown error is charged as a full share.
                ran = share;
                p.vm.kill(e.getMessage());
            }
            used += ran;
            p.cpuTotal += ran;
            p.cpuRecent = ran;
            p.load = Math.min(1.0, ran / (double) share);
            after(p);
        }
        instructions += used;
        // A running hash of instructions per tick.
        trace = trace * 31 + used;
        load = Math.min(1.0, used / (double) budget);
        woken = false;
    }

    /** What a process's machine did in its slice: suspended on a wait, finished or failed. */
    private void after(Process p) {
        Vm vm = p.vm;
        switch (vm.status()) {
            case SUSPENDED -> {
                // A WaitExit ends the process, any other Wait parks it, and any other suspend
                // reason is resumed with null.
                if (vm.suspendReason() instanceof Process.WaitExit x) {
                    finish(p, x.code(), null);
                } else if (vm.suspendReason() instanceof Process.Wait w) {
                    p.state = Process.State.WAITING;
                    p.wait = w;
                } else {
                    vm.resume(null);
                }
            }
            // A numeric result becomes the exit code, truncated; any other result gives 0.
            case DONE -> finish(p, vm.result() instanceof Double d ? d.intValue() : 0, null);
            case FAILED -> finish(p, 1, vm.failure() == null ? "failed" : vm.failure().describe());
            case RUNNING -> { }
        }
    }

    private void finish(Process p, int code, String error) {
        // Idempotent, since halt, kill and wakeWaiting can all reach the same process.
        if (p.state == Process.State.DONE) return;
        p.state = Process.State.DONE;
        p.wait = null;
        p.exitCode = code;
        p.error = error;
        if (error != null) {
            log(p.name + ": " + error);
            if (p.tty != null) p.tty.write(error + "\n");
        }
        exitCodes.put(p.pid, code);
        while (exitCodes.size() > 64) exitCodes.remove(exitCodes.keySet().iterator().next());
        // Iterates a copy since closeWindow removes from p.windows. byUser false sends no close
        // event to the ending process.
        for (Window w : new ArrayList<>(p.windows)) closeWindow(w, false);
        if (p.tty != null) {
            // Cancels the read only when this process is the reader.
            if (p.tty.reader() == p) p.tty.cancelRead();
            p.tty.detach(p);
        }
        if (lockOwner == p.pid) lockOwner = 0;
        processes.remove(p.pid);
        // The parent hears of the exit only while it still runs.
        if (p.parent != null && processes.containsKey(p.parent.pid)) {
            p.parent.post(event("exit").with("pid", (double) p.pid).with("code", (double) code));
        }
        touch();
    }

    // ---- processes ---------------------------------------------------------------------------

    /** Compiles a program, reusing the closure while its source is unchanged. */
    public Closure compile(String path, String source) {
        // Keyed by path, source hash and length; an edited source gets a new key, and the old
        // entry stays until evicted.
        String key = path + "@" + Integer.toHexString(source.hashCode()) + ":" + source.length();
        Closure c = compiled.get(key);
        if (c == null) {
            c = Volt.compile(source, path);
            compiled.put(key, c);
            // HashMap iteration has no order, so the evicted entry is whichever the map yields
            // first.
            if (compiled.size() > 64) compiled.remove(compiled.keySet().iterator().next());
        }
        return c;
    }

    /** Starts a program from the filesystem as a new process. */
    public Process spawn(String path, List<String> args, Process parent, Tty tty, String cwd) {
        if (state != State.RUNNING) throw new VoltException("the computer is not running", 0);
        if (processes.size() >= MAX_PROCESSES) throw new VoltException("too many programs are running", 0);
        // Checked before compiling, so a missing program never reaches the compiler.
        if (!vfs.exists(path) || vfs.isDir(path)) throw new VoltException("no program at " + path, 0);
        Closure code = compile(path, vfs.read(path));
        String name = Vfs.name(path);
        if (name.endsWith(".volt")) name = name.substring(0, name.length() - 5);
        // Pids only count up.
        Process p = new Process(nextPid++, name, path, parent, args, cwd, ticks);
        p.vm = new Vm(code, builtins, p.globals);
        p.vm.host = p;
        p.vm.heap = heap;
        p.vm.random = random;
        p.vm.onReturn = p::returned;
        if (tty != null) {
            p.tty = tty;
            tty.attach(p);
        }
        processes.put(p.pid, p);
        touch();
        ring.run();
        return p;
    }

    /** Starts a program with no terminal, as the host or a test does. */
    public Process launch(String path, List<String> args) {
        // The program's working folder is the one it lives in.
        return spawn(path, args, null, null, Vfs.parent(path));
    }

    /** Ends a process; false when there is none with that pid. */
    public boolean kill(int pid) {
        Process p = process(pid);
        if (p == null) return false;
        finish(p, -1, null);
        return true;
    }

    int startTimer(Process p, long periodTicks, boolean repeat) {
        // Periods are at least one tick.
        long period = Math.max(1, periodTicks);
        int id = nextTimer++;
        // Slot 0 is the next due tick; slot 1 is the repeat period, or 0 for a one-shot.
        p.timers.put(id, new long[]{ticks + period, repeat ? period : 0});
        return id;
    }

    // ---- windows and terminals ---------------------------------------------------------------

    Window openWindow(Process p, String title, int w, int h) {
        Window win = display.open(p, title, w, h);
        p.windows.add(win);
        touch();
        return win;
    }

    void closeWindow(Window win, boolean byUser) {
        if (win == null) return;
        display.close(win);
        // Folds the closed window's count into the kernel's, so revision() does not go back.
        revision += shown(win);
        if (win.owner != null) {
            win.owner.windows.remove(win);
            // Only a close by the user sends the program a close event.
            if (byUser) win.owner.post(event("close").with("win", (double) win.id));
        }
        touch();
    }

    /** The window a program names: its id, or its first window when none is named. */
    Window windowFor(Process p, Object handle) {
        if (handle == null) {
            if (p.windows.isEmpty()) throw new VoltException("this program has no window - win.open() first", 0);
            return p.windows.getFirst();
        }
        if (!(handle instanceof Double d)) throw new VoltException("expected a window id", 0);
        for (Window w : p.windows) if (w.id == d.intValue()) return w;
        throw new VoltException("window " + d.intValue() + " is not one of this program's", 0);
    }

    void openTerminal(Process p, Window w) {
        // A process has one terminal across all its windows; a new tty is made only when it has
        // none.
        Tty tty = p.tty != null ? p.tty : new Tty(nextTty++);
        w.tty = tty;
        if (p.tty == null) {
            p.tty = tty;
            tty.attach(p);
        }
        touch();
    }

    // ---- input from viewers ------------------------------------------------------------------

    /** The window that takes keys: the focused one, or the locking program's while locked. */
    private Window keyWindow() {
        Window w = display.focused();
        // While locked, keys go to the locking program's last window unless focus is already on
        // one of its windows. They go nowhere if that program has no window.
        if (lockOwner != 0 && (w == null || w.owner == null || w.owner.pid != lockOwner)) {
            Process owner = process(lockOwner);
            return owner == null || owner.windows.isEmpty() ? null : owner.windows.getLast();
        }
        return w;
    }

    /** A named key (enter, tab, up, backspace, ...) to the focused window. */
    public void key(String name, boolean ctrl) {
        if (state != State.RUNNING) return;
        Window w = keyWindow();
        if (w == null) return;
        if (w.tty != null && w.tty.reader() != null) {
            Process reader = w.tty.reader();
            // Ctrl+C during a read cancels it and resumes the reader with null.
            if (ctrl && name.equals("c")) {
                Process was = w.tty.cancelRead();
                if (was != null) answer(was, null);
            } else {
                Tty.Result r = w.tty.key(name, ctrl);
                if (r != null) answer(reader, readResult(r));
            }
        } else if (w.tty != null && ctrl && name.equals("c") && w.tty.session() != null) {
            Process fg = w.tty.foreground();
            if (fg != null) kill(fg.pid);
        } else if (w.owner != null) {
            w.owner.post(event("key").with("key", name).with("ctrl", ctrl).with("win", (double) w.id));
        }
        // Marks input, so idleUntil reports work now.
        woken = true;
    }

    /** Typed text to the focused window. */
    public void type(String text) {
        if (state != State.RUNNING || text.isEmpty()) return;
        Window w = keyWindow();
        if (w == null) return;
        if (w.tty != null && w.tty.reader() != null) {
            Process reader = w.tty.reader();
            Tty.Result r = w.tty.type(text);
            if (r != null) answer(reader, readResult(r));
        } else if (w.owner != null) {
            w.owner.post(event("char").with("text", text).with("win", (double) w.id));
        }
        woken = true;
    }

    /** A click on the screen: raises the window under it and tells its program where. */
    public void click(int x, int y, int button) {
        if (state != State.RUNNING) return;
        List<Window> all = display.windows();
        for (int i = all.size() - 1; i >= 0; i--) {
            Window w = all.get(i);
            if (w.state == Window.State.MINIMIZED || x < w.x || y < w.y || x >= w.x + w.w || y >= w.y + w.h) continue;
            // While locked, a click on another program's window is swallowed and never reaches
            // windows below it.
            if (lockOwner != 0 && (w.owner == null || w.owner.pid != lockOwner)) return;
            display.raise(w);
            // Relative to the client area. A click on the title bar (cy < 0) only raises the
            // window.
            int cx = x - w.x - Display.BORDER, cy = y - w.y - Display.TITLE;
            if (cy >= 0 && w.owner != null) {
                w.owner.post(event("click").with("x", (double) cx).with("y", (double) cy)
                        .with("button", (double) button).with("win", (double) w.id));
            }
            woken = true;
            return;
        }
    }

    /** The wheel over the screen: the window under it hears the scroll. */
    public void scroll(int x, int y, int delta) {
        if (state != State.RUNNING) return;
        // The wheel goes to the focused window.
        Window w = display.focused();
        if (w != null && w.owner != null) {
            w.owner.post(event("scroll").with("delta", (double) delta).with("win", (double) w.id));
            woken = true;
        }
    }

    /** The close button of a window: its program hears it, or the window goes if it allows. */
    public void closeWindow(int id) {
        Window w = display.byId(id);
        if (w == null || state != State.RUNNING) return;
        // With confirmClose the program decides. A program's only window ends the program; any
        // other window closes and its program hears it.
        if (w.confirmClose && w.owner != null) w.owner.post(event("close").with("win", (double) id));
        else if (w.owner != null && w.owner.windows.size() == 1 && w.owner.windows.contains(w)) kill(w.owner.pid);
        else closeWindow(w, true);
    }

    /** A window chosen from the taskbar comes to the front. */
    public void focus(int id) {
        Window w = display.byId(id);
        // Taskbar focus is ignored while locked.
        if (w != null && lockOwner == 0) display.raise(w);
    }

    /** An app opened from the desktop. */
    public void open(String path) {
        // Opening is refused while locked. A failed start shows as a toast.
        if (state != State.RUNNING || lockOwner != 0) return;
        try {
            spawn(path, List.of(), null, null, Vfs.parent(path));
        } catch (VoltException e) {
            toast(e.getMessage());
        }
    }

    /** Hands a finished read to its reader when it waits for it; otherwise the tty holds it. */
    private void answer(Process reader, Object value) {
        if (reader != null && reader.state == Process.State.WAITING && reader.wait instanceof Process.WaitLine) {
            resume(reader, value);
        }
    }

    // ---- log, toasts, clipboard, lock --------------------------------------------------------

    public void log(String line) {
        log.addLast(line);
        while (log.size() > MAX_LOG) log.removeFirst();
    }

    public void toast(String text) {
        toasts.add(new Toast(text, ticks + TOAST_TICKS));
        while (toasts.size() > MAX_TOASTS) toasts.removeFirst();
        toastRevision++;
        ring.run();
    }

    void setClipboard(String text) {
        // Null becomes an empty clipboard.
        clipboard = text == null ? "" : text;
    }

    void lock(Process p) {
        lockOwner = p.pid;
        touch();
    }

    boolean unlock(Process p, String password) {
        // Only the lock owner unlocks; with no lock, anyone succeeds.
        if (lockOwner != 0 && lockOwner != p.pid) return false;
        lockOwner = 0;
        touch();
        return true;
    }

    void requestReboot() {
        // Takes effect at the start of the next tick.
        rebootRequested = true;
    }

    // ---- themes and apps ---------------------------------------------------------------------

    /** Reads every .theme file under /rom/themes and /etc/themes. */
    void scanThemes() {
        themes.clear();
        // The default is always listed. A file with the same id replaces an earlier one, so /etc
        // overrides /rom.
        themes.add(Theme.DEFAULT);
        for (String dir : List.of("/rom/themes", "/etc/themes")) {
            if (!vfs.isDir(dir)) continue;
            for (Drive.Entry e : vfs.list(dir)) {
                if (e.directory() || !e.name().endsWith(".theme")) continue;
                String id = e.name().substring(0, e.name().length() - ".theme".length());
                themes.removeIf(t -> t.id().equals(id));
                themes.add(Theme.parse(id, vfs.read(Vfs.child(dir, e.name()))));
            }
        }
    }

    public List<Theme> themes() {
        if (themes.isEmpty()) scanThemes();
        return List.copyOf(themes);
    }

    Theme find(String id) {
        for (Theme t : themes()) if (t.id().equals(id)) return t;
        return null;
    }

    /** Switches the theme; {@code keep} also remembers it in /etc/theme. */
    Theme setTheme(String id, boolean keep) {
        scanThemes();
        Theme t = find(id);
        if (t == null) return null;
        theme = t;
        t.fill(colors);
        themeRevision++;
        if (keep) {
            try {
                vfs.write("/etc/theme", id);
            } catch (FsException ignored) {
                // a read-only or full root keeps the theme for this session only
            }
        }
        return t;
    }

    /**
     * Finds the apps, every program under /rom/apps, /apps and /bin, and the commands, every
     * program under /rom/bin and /bin, each summed up by its first line when that is a comment.
     */
    void scanApps() {
        List<App> found = new ArrayList<>();
        for (var p : programs("/rom/apps", "/apps", "/bin").entrySet()) {
            int i = found.size();
            // A saved position wins; otherwise a grid 6 rows tall, 40px down and 56px across. App
            // 7 (i = 7) lands at (64, 48).
            int[] at = iconAt.getOrDefault(p.getKey(), new int[]{8 + (i / 6) * 56, 8 + (i % 6) * 40});
            // Programs under /bin get the terminal icon.
            found.add(new App(p.getKey(), p.getValue(), p.getValue().startsWith("/bin/") ? "terminal" : "app", at[0], at[1]));
        }
        // Records compare by value, so the revision moves only when the list changes.
        if (!found.equals(apps)) {
            apps = List.copyOf(found);
            appsRevision++;
        }
        List<Command> catalog = new ArrayList<>();
        for (var p : programs("/rom/bin", "/bin").entrySet()) {
            String first = vfs.read(p.getValue()).lines().findFirst().orElse("").strip();
            // A leading "#" or "//" marks a summary; any other first line gives none.
            String summary = first.startsWith("#") ? first.substring(1) : first.startsWith("//") ? first.substring(2) : "";
            catalog.add(new Command(p.getKey(), summary.strip()));
        }
        if (!catalog.equals(commands)) {
            commands = List.copyOf(catalog);
            commandsRevision++;
        }
    }

    /** The programs in the folders by name; a name in an earlier folder hides it in a later one. */
    private Map<String, String> programs(String... dirs) {
        Map<String, String> found = new LinkedHashMap<>();
        for (String dir : dirs) {
            if (!vfs.isDir(dir)) continue;
            for (Drive.Entry e : vfs.list(dir)) {
                if (!e.directory() && e.name().endsWith(".volt")) {
                    // putIfAbsent keeps the first folder's program, so /rom wins over later
                    // folders.
                    found.putIfAbsent(e.name().substring(0, e.name().length() - 5), Vfs.child(dir, e.name()));
                }
            }
        }
        return found;
    }

    // ---- the world ---------------------------------------------------------------------------

    Machine.Survey survey(int radius) {
        // Once per 20 ticks; a refused call does not restart the wait.
        if (ticks - lastSurvey < SURVEY_TICKS) throw new VoltException("the survey is still recharging", 0);
        lastSurvey = ticks;
        // The radius is clamped to 1..32.
        return machine.survey(Math.clamp(radius, 1, 32));
    }

    void chargeNetSend() {
        // The send past the limit throws and sets netBacklog; the count starts over each tick.
        if (++netSends > machine.netSendsPerTick()) {
            netBacklog = true;
            throw new VoltException("too many network sends this tick (limit " + machine.netSendsPerTick() + ")", 0);
        }
    }

    Object note(String instrument, int note, float volume) {
        // Notes past 12 in a tick return false without playing.
        if (++notesThisTick > NOTES_PER_TICK) return false;
        return machine.playNote(instrument, note, volume);
    }
}
