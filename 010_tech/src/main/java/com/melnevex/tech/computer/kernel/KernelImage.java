/*
 * Writes a kernel's entire state into one byte array and rebuilds a kernel from such an array,
 * using VoltImage's writer and reader plus a Host that encodes how each process is waiting. The
 * save and load paths walk the same fields in the same order: kernel scalars and lists, bare
 * process headers, ttys, the display, each process's execution state, caches, device traffic,
 * watches, heap shares, then modules. Processes are created bare first so that ttys and windows
 * can refer to them by pid. Their execution state comes only after windows and ttys exist, so
 * window ids and tty ids can be resolved. After loading, windows whose canvas did not fit the byte
 * budget are asked to redraw.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Reading;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.VoltImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The kernel, frozen solid.
 *
 * <p>This writes the whole machine down: every process with its VM
 * state, and every window with its canvas. Load it again later and the
 * processes are restored from their saved state rather than started
 * again from their apps.</p>
 */
final class KernelImage {
	
	/** Image format version. */
	static final int FORMAT = 3;
	/** Total canvas, across every window, kept in an image. */
	static final int CANVAS_BYTES = 256 * 1024;
	
	/**
	 * One-byte tags for the wait kinds that HOST writes and reads back; the two switches must
	 * agree on them, and changing a value breaks existing images.
	 */
	private static final int WAIT_EVENTS = 1;
	private static final int WAIT_SLEEP  = 2;
	private static final int WAIT_CHILD  = 3;
	private static final int WAIT_LINE   = 4;
	private static final int WAIT_EXIT   = 5;
	private static final int WAIT_DEVICE = 6;
	private static final int LOADING     = 7;
	
	private KernelImage() {
	}
	
	/** Source of a /rom/ chunk, or null for anything else. */
	static String rom(String chunk) {
		// Used as the chunk source handed to VoltImage: "/rom/boot", for instance, is read as
		// "boot" from the ROM filesystem, and a null or non-/rom/ name gives null.
		return chunk != null && chunk.startsWith("/rom/")
				? RomImage.filesystem().read(chunk.substring("/rom/".length()))
				: null;
	}
	
	// =====================================================================
	//  How a process is waiting.
	// =====================================================================
	
	private static final VoltImage.Host HOST = new VoltImage.Host() {
		// Claims every Process.Wait and, by identity, the single loading object from Syscalls, so
		// these are written through this host rather than as plain values.
		public boolean handles(Object o) {
			return o instanceof Process.Wait || o == Syscalls.loading();
		}
		
		// Each wait is a tag byte followed by its own payload; WaitLine has none, and anything
		// else claimed by handles, which can only be the loading object, falls to LOADING.
		@Override public void write(Object o, VoltImage.Writer w) throws IOException {
			switch (o) {
				case Process.WaitEvents e -> { w.writeByte(WAIT_EVENTS); w.writeLong(e.deadline()); }
				case Process.WaitSleep s -> { w.writeByte(WAIT_SLEEP); w.writeLong(s.until()); }
				case Process.WaitChild c -> { w.writeByte(WAIT_CHILD); w.writeInt(c.pid()); }
				case Process.WaitLine l -> w.writeByte(WAIT_LINE);
				case Process.WaitExit x -> { w.writeByte(WAIT_EXIT); w.writeInt(x.code()); }
				case Process.WaitDevice d -> { w.writeByte(WAIT_DEVICE); w.writeLong(d.ticket()); }
				default -> w.writeByte(LOADING);
			}
		}
		
		// LOADING returns the same Syscalls.loading() object rather than a new one, so the
		// identity check in handles still matches it after a load; an unrecognised tag fails the
		// whole read.
		@Override public Object read(VoltImage.Reader r) throws IOException {
			return switch (r.readByte()) {
				case WAIT_EVENTS -> new Process.WaitEvents(r.readLong());
				case WAIT_SLEEP -> new Process.WaitSleep(r.readLong());
				case WAIT_CHILD -> new Process.WaitChild(r.readInt());
				case WAIT_LINE -> new Process.WaitLine();
				case WAIT_EXIT -> new Process.WaitExit(r.readInt());
				case WAIT_DEVICE -> new Process.WaitDevice(r.readLong());
				case LOADING -> Syscalls.loading();
				default -> throw new VoltImage.ImageException("unknown wait");
			};
		}
	};
	
	// =====================================================================
	//  Save
	// =====================================================================
	
	static byte[] save(Kernel kernel) {
		// The builtins, rom resolver and HOST given here must match those passed to load, since
		// the image is read back against them.
		return VoltImage.write(kernel.builtins(), KernelImage::rom, HOST,
				w -> write(kernel, w));
	}
	
	private static void write(Kernel k, VoltImage.Writer w) throws IOException {
		// Format number and system name go first, so read can reject an image with a different
		// layout before touching any kernel field.
		w.writeInt(FORMAT);
		w.string("Hard Hoof OS 2.0");
		
		// Enums throughout are stored as ordinal bytes, so reordering their constants changes what
		// saved images mean.
		w.writeByte(k.state.ordinal());
		w.writeInt(k.postTicks);
		w.writeLong(k.ticks);
		w.writeInt(k.nextPid);
		w.writeInt(k.nextTty);
		w.writeInt(k.nextTimer);
		w.string(k.clipboard);
		w.writeDouble(k.load);
		w.writeBoolean(k.rebootRequested);
		
		w.writeLong(k.revision);
		w.writeLong(k.appsRevision);
		w.writeLong(k.toastRevision);
		w.writeLong(k.themeRevision);
		w.writeLong(k.commandsRevision);
		w.writeInt(k.lockOwner);
		
		w.string(k.user);
		w.writeBoolean(k.operator != null);
		if (k.operator != null) {
			w.writeLong(k.operator.getMostSignificantBits());
			w.writeLong(k.operator.getLeastSignificantBits());
		}
		w.string(k.operatorName);
		w.writeLong(k.operatorAt);
		
		w.writeLong(k.lastSurvey);
		w.writeInt(k.netSends);
		w.writeInt(k.notesThisTick);
		w.writeLong(k.nextTicket);
		// The random generator's state is saved so that restoreRandom continues the same sequence
		// after loading.
		w.writeLong(k.randomState());
		w.writeBoolean(k.seeded);
		w.writeLong(k.owed);
		w.writeLong(k.instructions);
		w.writeLong(k.trace);
		w.writeBoolean(k.measureDue);
		w.writeBoolean(k.woken);
		w.writeBoolean(k.netBacklog);
		w.writeLong(k.idleTicks);
		w.writeLong(k.envAt);
		writeReading(w, k.envReading);
		
		// Only the theme id is kept; load looks it up again among the scanned themes.
		w.string(k.theme.id());
		
		w.writeInt(k.commands.size());
		for (Kernel.Command c : k.commands) {
			w.string(c.name());
			w.string(c.summary());
		}
		strings(w, new ArrayList<>(k.log));
		
		w.writeInt(k.toasts.size());
		for (Kernel.Toast t : k.toasts) {
			w.string(t.text());
			w.writeLong(t.until());
		}
		strings(w, k.post);
		
		w.writeInt(k.apps.size());
		for (Kernel.App a : k.apps) {
			w.string(a.name());
			w.string(a.path());
			w.string(a.icon());
			w.writeInt(a.x());
			w.writeInt(a.y());
		}
		
		w.writeInt(k.iconAt.size());
		for (var e : k.iconAt.entrySet()) {
			w.string(e.getKey());
			w.writeInt(e.getValue()[0]);
			w.writeInt(e.getValue()[1]);
		}
		
		strings(w, new ArrayList<>(k.knownDevices));
		
		w.writeInt(k.exitCodes.size());
		for (var e : k.exitCodes.entrySet()) {
			w.writeInt(e.getKey());
			w.writeInt(e.getValue());
		}
		
		// =============================================================
		//  Processes: identity and parent link first; their execution
		//  state follows after the display.
		// =============================================================
		List<Process> procs = new ArrayList<>(k.processes.values());
		// First pass over processes writes only identity and parent link, enough for load to
		// create every Process before anything refers to one.
		w.writeInt(procs.size());
		for (Process p : procs) {
			w.writeInt(p.pid);
			w.string(p.name);
			w.string(p.path);
			strings(w, p.args);
			w.string(p.cwd);
			w.writeLong(p.started);
			// Parent pid 0 means no parent. The flag records whether the parent object is still
			// the one registered under that pid; if it has left the table, load builds a finished
			// placeholder instead.
			w.writeInt(p.parent == null ? 0 : p.parent.pid);
			w.writeBoolean(p.parent != null && k.processes.get(p.parent.pid) == p.parent);
		}
		
		// =============================================================
		//  Ttys used by windows or processes, each once, by id.
		// =============================================================
		List<Tty> ttys = ttys(k);
		// Each tty shared by windows and processes is written once; windows and processes then
		// refer to it only by id.
		w.writeInt(ttys.size());
		for (Tty t : ttys) {
			t.save(w);
		}
		
		// The display is written before process execution state because each process's window list
		// is stored as window ids that load resolves against the restored display.
		writeDisplay(k.display, w);
		
		// =============================================================
		//  Each process's whole execution state.
		// =============================================================
		for (Process p : procs) {
			writeProcess(p, w);
		}
		
		// Compiled closure cache.
		w.writeInt(k.compiled.size());
		for (var e : k.compiled.entrySet()) {
			w.string(e.getKey());
			w.value(e.getValue());
		}
		
		// Device requests still queued, and answers not yet collected.
		w.writeInt(k.deviceQueue.size());
		for (Kernel.DeviceRequest q : k.deviceQueue) {
			w.writeInt(q.pid());
			w.writeLong(q.ticket());
			w.string(q.deviceId());
			w.string(q.op());
			w.value(new ArrayList<>(q.args()));
		}
		List<Long> tickets = new ArrayList<>(k.deviceAnswers.keySet());
		// Answer tickets are sorted so the same answers always produce the same bytes, whatever
		// the map's iteration order.
		tickets.sort(Comparator.naturalOrder());
		w.writeInt(tickets.size());
		for (long t : tickets) {
			Kernel.DeviceAnswer a = k.deviceAnswers.get(t);
			w.writeLong(t);
			w.value(a.value());
			w.string(a.error());
		}
		
		w.writeInt(k.watched.size());
		for (var e : k.watched.entrySet()) {
			w.string(e.getKey());
			w.writeLong(e.getValue().revision);
			w.value(e.getValue().status);
		}
		
		// =============================================================
		//  The heap, with how much of it each process used.
		// =============================================================
		w.writeLong(k.heap.measured());
		w.writeLong(k.heap.pending());
		for (Process p : procs) {
			w.writeLong(k.heap.usedBy(p.vm));
		}
		
		// Modules are written last, after every value that may refer to them has been written.
		w.modules();
	}
	
	/**
	 * A string list is its count followed by each string; the reader below mirrors this exactly.
	 */
	private static void strings(VoltImage.Writer w, List<String> list) throws IOException {
		w.writeInt(list.size());
		for (String s : list) w.string(s);
	}
	
	private static List<String> strings(VoltImage.Reader r) throws IOException {
		int n = r.readInt();
		List<String> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) out.add(r.string());
		return out;
	}
	
	/**
	 * A presence flag stands for null. The field order here must match the constructor argument
	 * order in readReading, which relies on Java evaluating arguments left to right.
	 */
	private static void writeReading(VoltImage.Writer w, Reading e) throws IOException {
		w.writeBoolean(e != null);
		if (e == null) return;
		w.writeByte(e.medium().ordinal());
		w.writeDouble(e.pressureKpa());
		w.writeDouble(e.temperatureC());
		w.writeDouble(e.oxygenKpa());
		w.writeDouble(e.depthM());
		w.writeDouble(e.altitudeM());
		w.writeByte(e.zone().ordinal());
		w.writeBoolean(e.salt());
		w.writeDouble(e.floorM());
		w.writeDouble(e.coverM());
		w.writeByte(e.trend().ordinal());
	}
	
	private static Reading readReading(VoltImage.Reader r) throws IOException {
		if (!r.readBoolean()) return null;
		return new Reading(
				Reading.Medium.values()[r.readByte()],
				r.readDouble(), r.readDouble(), r.readDouble(), r.readDouble(), r.readDouble(),
				Reading.LightZone.values()[r.readByte()],
				r.readBoolean(),
				r.readDouble(), r.readDouble(),
				Reading.Trend.values()[r.readByte()]);
	}
	
	/**
	 * An identity map keeps a tty used by both a window and a process from being written twice;
	 * sorting by id makes the output order stable.
	 */
	private static List<Tty> ttys(Kernel k) {
		Map<Tty, Boolean> seen = new IdentityHashMap<>();
		for (Window w : k.display.windows()) {
			if (w.tty != null) seen.put(w.tty, true);
		}
		for (Process p : k.processes.values()) {
			if (p.tty != null) seen.put(p.tty, true);
		}
		List<Tty> out = new ArrayList<>(seen.keySet());
		out.sort(Comparator.comparingInt(Tty::id));
		return out;
	}
	
	/**
	 * Cost of a window's canvas is the sum over both its front and back draw ops.
	 */
	private static long canvasBytes(Window w) {
		long n = 0;
		for (Window.DrawOp op : w.front) n += Window.bytes(op);
		for (Window.DrawOp op : w.back) n += Window.bytes(op);
		return n;
	}
	
	private static void writeDisplay(Display d, VoltImage.Writer w) throws IOException {
		w.writeInt(d.nextId());
		w.writeLong(d.revision());
		w.writeInt(d.cascade());
		List<Window> windows = d.windows();
		w.writeInt(windows.size());
		
		// Canvases are kept in window order, as long as they fit within
		// CANVAS_BYTES in total.
		long remaining = CANVAS_BYTES;
		for (Window win : windows) {
			long cost = canvasBytes(win);
			boolean kept = cost <= remaining;
			if (kept) remaining -= cost;
			
			w.writeInt(win.id);
			w.writeInt(win.owner == null ? 0 : win.owner.pid);
			w.string(win.title);
			w.string(win.icon);
			// These eleven ints are read back one by one, in this order, in readDisplay.
			for (int v : new int[]{win.x, win.y, win.w, win.h,
					win.restoreX, win.restoreY, win.restoreW, win.restoreH,
					win.minW, win.minH, win.background}) w.writeInt(v);
			w.writeByte(win.state.ordinal());
			w.writeByte(win.beforeMinimize.ordinal());
			w.writeBoolean(win.resizable);
			w.writeBoolean(win.confirmClose);
			w.writeInt(win.tty == null ? 0 : win.tty.id());
			w.writeBoolean(kept);
			// A canvas left out is written empty; loading marks the window for a redraw.
			ops(w, kept ? win.back : List.of());
			ops(w, kept ? win.front : List.of());
			// A dropped canvas is never marked dirty, since its back buffer is written empty.
			w.writeBoolean(kept && win.backDirty);
			w.writeLong(win.contentRevision);
		}
	}
	
	private static void ops(VoltImage.Writer w, List<Window.DrawOp> ops) throws IOException {
		w.writeInt(ops.size());
		for (Window.DrawOp op : ops) {
			w.writeByte(op.kind());
			// Each op is a kind byte, five ints and a text; the reader builds a DrawOp from them
			// in the same order.
			for (int v : new int[]{op.x(), op.y(), op.w(), op.h(), op.color()}) w.writeInt(v);
			w.string(op.text());
		}
	}
	
	private static List<Window.DrawOp> ops(VoltImage.Reader r) throws IOException {
		int n = r.readInt();
		List<Window.DrawOp> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Kind is read before the constructor call; Java's left-to-right argument evaluation
			// then takes x, y, w, h, color and text from the stream in the order they were
			// written.
			int kind = r.readByte();
			out.add(new Window.DrawOp(kind, r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.string()));
		}
		return out;
	}
	
	private static void writeProcess(Process p, VoltImage.Writer w) throws IOException {
		// VM state comes first; readProcess reads it before anything else for the same process.
		w.vm(p.vm);
		
		w.writeInt(p.modules.size());
		// Copying into a TreeMap writes modules sorted by name, whatever order the process map
		// keeps.
		for (var e : new TreeMap<>(p.modules).entrySet()) {
			w.string(e.getKey());
			w.value(e.getValue());
		}
		
		w.writeInt(p.windows.size());
		// Windows are written as ids only; load resolves them with display.byId.
		for (Window win : p.windows) w.writeInt(win.id);
		
		w.writeInt(p.events.size());
		for (Object e : p.events) w.value(e);
		
		w.writeInt(p.timers.size());
		for (var e : p.timers.entrySet()) {
			w.writeInt(e.getKey());
			w.writeLong(e.getValue()[0]);
			w.writeLong(e.getValue()[1]);
		}
		w.writeInt(p.listens.size());
		for (Object port : p.listens) w.value(port);
		strings(w, new ArrayList<>(p.watching));
		
		w.writeInt(p.tty == null ? 0 : p.tty.id());
		w.writeByte(p.state.ordinal());
		// Written as a value so that HOST encodes it.
		w.value(p.wait);
		w.writeInt(p.exitCode);
		w.string(p.error);
		w.writeLong(p.cpuTotal);
		w.writeInt(p.cpuRecent);
		w.writeDouble(p.load);
	}
	
	// =====================================================================
	//  Load
	// =====================================================================
	
	static void load(Kernel k, byte[] image) {
		// Fills the given kernel in place; an image from a different format or system name is
		// rejected with an ImageException.
		VoltImage.read(image, k.builtins(), KernelImage::rom, HOST, r -> read(k, r));
	}
	
	private static void read(Kernel k, VoltImage.Reader r) throws IOException {
		int format = r.readInt();
		if (format != FORMAT) throw new VoltImage.ImageException(
				"kernel image format " + format + ", this kernel reads " + FORMAT);
		String version = r.string();
		// Must match the exact name string that write puts in the image.
		if (!"Hard Hoof OS 2.0".equals(version)) throw new VoltImage.ImageException(
				"made by " + version + ", this is Hard Hoof OS 2.0");
		
		k.state = Kernel.State.values()[r.readByte()];
		k.postTicks = r.readInt();
		k.ticks = r.readLong();
		k.nextPid = r.readInt();
		k.nextTty = r.readInt();
		k.nextTimer = r.readInt();
		k.clipboard = r.string();
		k.load = r.readDouble();
		k.rebootRequested = r.readBoolean();
		
		k.revision = r.readLong();
		k.appsRevision = r.readLong();
		k.toastRevision = r.readLong();
		k.themeRevision = r.readLong();
		k.commandsRevision = r.readLong();
		k.lockOwner = r.readInt();
		
		k.user = r.string();
		// The UUID is rebuilt from the most and least significant halves, in the order write
		// stored them.
		k.operator = r.readBoolean() ? new UUID(r.readLong(), r.readLong()) : null;
		k.operatorName = r.string();
		k.operatorAt = r.readLong();
		
		k.lastSurvey = r.readLong();
		k.netSends = r.readInt();
		k.notesThisTick = r.readInt();
		k.nextTicket = r.readLong();
		k.restoreRandom(r.readLong());
		k.seeded = r.readBoolean();
		k.owed = r.readLong();
		k.instructions = r.readLong();
		k.trace = r.readLong();
		k.measureDue = r.readBoolean();
		k.woken = r.readBoolean();
		k.netBacklog = r.readBoolean();
		k.idleTicks = r.readLong();
		k.envAt = r.readLong();
		k.envReading = readReading(r);
		
		String themeId = r.string();
		// Themes are scanned before the saved id is looked up; if that theme no longer exists, the
		// default is used.
		k.scanThemes();
		Theme t = k.find(themeId);
		k.theme = t == null ? Theme.DEFAULT : t;
		
		int commands = r.readInt();
		List<Kernel.Command> commandList = new ArrayList<>(commands);
		for (int i = 0; i < commands; i++) commandList.add(new Kernel.Command(r.string(), r.string()));
		k.commands = List.copyOf(commandList);
		k.log.clear();
		k.log.addAll(strings(r));
		
		k.toasts.clear();
		int toasts = r.readInt();
		for (int i = 0; i < toasts; i++) k.toasts.add(new Kernel.Toast(r.string(), r.readLong()));
		k.post.clear();
		k.post.addAll(strings(r));
		
		int apps = r.readInt();
		List<Kernel.App> appList = new ArrayList<>(apps);
		for (int i = 0; i < apps; i++) {
			appList.add(new Kernel.App(r.string(), r.string(), r.string(), r.readInt(), r.readInt()));
		}
		k.apps = List.copyOf(appList);
		k.iconAt.clear();
		int icons = r.readInt();
		for (int i = 0; i < icons; i++) k.iconAt.put(r.string(), new int[]{r.readInt(), r.readInt()});
		// A linked set keeps the devices in their saved order.
		k.knownDevices = new LinkedHashSet<>(strings(r));
		k.exitCodes.clear();
		int exits = r.readInt();
		for (int i = 0; i < exits; i++) k.exitCodes.put(r.readInt(), r.readInt());
		
		// =============================================================
		//  Bare processes first. A parent still alive is looked up among
		//  those already read; a dead one is stood in for.
		// =============================================================
		int n = r.readInt();
		List<Process> procs = new ArrayList<>(n);
		Map<Integer, Process> byPid = new HashMap<>();
		// The live process table is emptied before any process is read, so nothing from before the
		// load survives in it.
		k.processes.clear();
		for (int i = 0; i < n; i++) {
			int pid = r.readInt();
			String name = r.string();
			String path = r.string();
			List<String> args = strings(r);
			String cwd = r.string();
			long started = r.readLong();
			int parentPid = r.readInt();
			boolean parentAlive = r.readBoolean();
			// A live parent is found only if it was read earlier in this loop; a finished parent
			// is given a fresh placeholder that is never put in the process table.
			Process parent = parentPid == 0 ? null
					: parentAlive ? byPid.get(parentPid) : gone(parentPid);
			
			Process p = new Process(pid, name, path, parent, args, cwd, started);
			procs.add(p);
			byPid.put(pid, p);
			k.processes.put(pid, p);
		}
		
		int ttyCount = r.readInt();
		Map<Integer, Tty> ttys = new HashMap<>();
		for (int i = 0; i < ttyCount; i++) {
			// Ttys receive the pid map so they can link back to processes created above.
			Tty tty = Tty.load(r, byPid);
			ttys.put(tty.id(), tty);
		}
		
		List<Window> redraw = new ArrayList<>();
		// Collects into redraw the windows whose canvas was left out of the image.
		readDisplay(k.display, r, byPid, ttys, redraw);
		
		// The execution state, once windows and ttys exist.
		for (Process p : procs) {
			// Same process order as writeProcess, which is needed because every section is read
			// positionally.
			readProcess(k, p, r, ttys);
		}
		
		k.compiled.clear();
		int cached = r.readInt();
		for (int i = 0; i < cached; i++) k.compiled.put(r.string(), (Closure) r.value());
		
		k.deviceQueue.clear();
		int queued = r.readInt();
		for (int i = 0; i < queued; i++) {
			int pid = r.readInt();
			long ticket = r.readLong();
			String id = r.string();
			String op = r.string();
			// The args are copied into an immutable list before being stored in the request.
			@SuppressWarnings("unchecked") List<Object> args = (List<Object>) r.value();
			k.deviceQueue.add(new Kernel.DeviceRequest(pid, ticket, id, op, List.copyOf(args)));
		}
		k.deviceAnswers.clear();
		int answers = r.readInt();
		for (int i = 0; i < answers; i++) {
			long ticket = r.readLong();
			// The value is read before the error string, matching the order write used.
			Object value = r.value();
			k.deviceAnswers.put(ticket, new Kernel.DeviceAnswer(value, r.string()));
		}
		
		k.watched.clear();
		int watches = r.readInt();
		for (int i = 0; i < watches; i++) {
			Kernel.Watched wd = new Kernel.Watched();
			String id = r.string();
			wd.revision = r.readLong();
			wd.status = r.value();
			k.watched.put(id, wd);
		}
		
		// =============================================================
		//  The heap comes back with each VM's share, and every VM is
		//  pointed at it.
		// =============================================================
		k.heap = k.newHeap();
		long measured = r.readLong();
		long pending = r.readLong();
		Map<Vm, Long> shares = new IdentityHashMap<>();
		for (Process p : procs) shares.put(p.vm, r.readLong());
		k.heap.restore(measured, pending, shares);
		for (Process p : procs) p.vm.heap = k.heap;
		
		// Modules are read last, mirroring write.
		r.modules();
		
		// Windows whose canvas was left out of the image ask their owner to redraw.
		for (Window win : redraw) {
			// Bumping the content revision marks the window as changed. The redraw event carries
			// the window id as a double; an ownerless window only gets the bump.
			win.contentRevision++;
			if (win.owner != null) {
				win.owner.post(Kernel.event("redraw").with("win", (double) win.id));
			}
		}
		// These are reset rather than read from the image.
		k.bus = null;
		k.nextWake = Long.MIN_VALUE;
	}
	
	/**
	 * Placeholder for a parent that had already left the table: a finished process with empty name
	 * and path, no parent, cwd "/" and start time 0.
	 */
	private static Process gone(int pid) {
		Process p = new Process(pid, "", "", null, List.of(), "/", 0);
		p.state = Process.State.DONE;
		return p;
	}
	
	private static void readDisplay(Display d, VoltImage.Reader r,
	                                Map<Integer, Process> byPid, Map<Integer, Tty> ttys,
	                                List<Window> redraw) throws IOException {
		int nextId = r.readInt();
		long revision = r.readLong();
		int cascade = r.readInt();
		int n = r.readInt();
		List<Window> windows = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			int id = r.readInt();
			int owner = r.readInt();
			// An owner pid missing from the map leaves the window without an owner.
			Window win = new Window(id, owner == 0 ? null : byPid.get(owner));
			win.title = r.string();
			win.icon = r.string();
			win.x = r.readInt();
			win.y = r.readInt();
			win.w = r.readInt();
			win.h = r.readInt();
			win.restoreX = r.readInt();
			win.restoreY = r.readInt();
			win.restoreW = r.readInt();
			win.restoreH = r.readInt();
			win.minW = r.readInt();
			win.minH = r.readInt();
			win.background = r.readInt();
			win.state = Window.State.values()[r.readByte()];
			win.beforeMinimize = Window.State.values()[r.readByte()];
			win.resizable = r.readBoolean();
			win.confirmClose = r.readBoolean();
			int tty = r.readInt();
			// Tty id 0 stands for none; the same convention is used for processes.
			win.tty = tty == 0 ? null : ttys.get(tty);
			
			// A window whose canvas did not make it into the image is redrawn after loading.
			boolean kept = r.readBoolean();
			if (!kept) redraw.add(win);
			
			win.back.addAll(ops(r));
			// Back buffer bytes are counted up to the per-window limit.
			for (Window.DrawOp op : win.back) {
				int size = Window.bytes(op);
				if (win.backBytes + size <= 524288) win.backBytes += size;
			}
			// The front buffer is held as an immutable copy.
			win.front = List.copyOf(ops(r));
			win.backDirty = r.readBoolean();
			win.contentRevision = r.readLong();
			windows.add(win);
		}
		// The display takes its windows and counters from here in one call.
		d.restore(windows, nextId, revision, cascade);
	}
	
	private static void readProcess(Kernel k, Process p, VoltImage.Reader r,
	                                Map<Integer, Tty> ttys) throws IOException {
		// The VM is rebuilt first, as writeProcess wrote it first.
		p.vm = readVm(k, p, r);
		
		int modules = r.readInt();
		for (int i = 0; i < modules; i++) p.modules.put(r.string(), r.value());
		
		int windows = r.readInt();
		// Depends on readDisplay having already restored every window into the display.
		for (int i = 0; i < windows; i++) p.windows.add(k.display.byId(r.readInt()));
		
		int events = r.readInt();
		// Queued events are expected to be VMap values; anything else fails the cast.
		for (int i = 0; i < events; i++) p.events.add((VMap) r.value());
		
		int timers = r.readInt();
		for (int i = 0; i < timers; i++) p.timers.put(r.readInt(), new long[]{r.readLong(), r.readLong()});
		int listens = r.readInt();
		for (int i = 0; i < listens; i++) p.listens.add(r.value());
		p.watching.addAll(strings(r));
		
		int tty = r.readInt();
		p.tty = tty == 0 ? null : ttys.get(tty);
		p.state = Process.State.values()[r.readByte()];
		// Decoded through HOST, which yields a Process.Wait or the loading object.
		p.wait = (Process.Wait) r.value();
		p.exitCode = r.readInt();
		p.error = r.string();
		p.cpuTotal = r.readLong();
		p.cpuRecent = r.readInt();
		p.load = r.readDouble();
	}
	
	private static Vm readVm(Kernel k, Process p, VoltImage.Reader r) throws IOException {
		// The VM is rebuilt with the kernel's builtins into the process's own globals, then wired
		// to the process as host and return callback and to the kernel's shared random generator.
		Vm vm = r.vmInto(k.builtins(), p.globals);
		vm.host = p;
		vm.random = k.random;
		vm.onReturn = p::returned;
		return vm;
	}
}
