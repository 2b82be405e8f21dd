/*
 * Builds the global table a Volt program sees: create layers the standard library and then these
 * natives into one map, with most natives grouped into module maps such as fs, proc, win and net.
 * Each native is a lambda wrapped by fn, which turns file-system errors into Volt errors, and it
 * reads its caller's Process from the VM's host. Calls that must wait on the kernel, such as
 * input, sleep, proc.run, dev.call, event.wait and exit, return Vm.suspend with a Process wait
 * state instead of a value, and the program resumes when that state is satisfied. Arguments are
 * read leniently: a missing one reads as null, and the helpers either supply a fallback or throw a
 * Volt error that names the call.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.tech.computer.WorldProbe;
import com.melnevex.tech.computer.bus.BusValues;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.Heap;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.Stdlib;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.Values;
import com.melnevex.tech.volt.Vm;
import com.melnevex.tech.volt.Volt;
import com.melnevex.tech.volt.VoltException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * <p>The syscall table: the built-in functions and modules a Volt program
 * uses to reach the kernel - printing, input, files, processes, windows,
 * drawing, the terminal, events, devices, the network, chips, sound and
 * system information.
 */
@SuppressWarnings({"LawOfDemeter", "MethodMayBeStatic"})
final class Syscalls {

  // The sixteen terminal colour names in the index order term.color hands to the terminal; a
  // name's position is its index, so "red" selects 4.
  static final String[] TTY_NAMES = {"black", "blue", "green", "cyan", "red", "magenta", "orange", "gray", "darkgray",
      "lightblue", "lightgreen", "lightcyan", "lightred", "pink", "yellow", "white"};

  // The kernel every native made by one create call acts on.
  private final Kernel kernel;

  private Syscalls(Kernel kernel) {
    this.kernel = kernel;
  }


  // The standard library goes in first, so wherever both install the same name, the syscall
  // version, put later into the same map, is the one that stays.
  static Map<String, Object> create(Kernel kernel) {
    Map<String, Object> b = new HashMap<>();
    Stdlib.install(b, new Random());
    new Syscalls(kernel).install(b);
    return b;
  }

  // helpers

  private static Process proc(Vm vm) {
    // The cast assumes every VM running these natives has a Process as its host.
    return (Process) vm.host;
  }

  private static Object arg(Object[] a, int i) {
    // Out-of-range indexes read as null, so a call with too few arguments behaves as if the
    // missing ones were passed as null.
    return i < a.length ? a[i] : null;
  }

  private static String text(Object[] a, int i, String what) {
    return Values.text(arg(a, i), what);
  }

  private static int integer(Object[] a, int i, String what) {
    // Floors rather than truncates: 2.9 gives 2, and -1.5 gives -2.
    return (int) Math.floor(Values.num(arg(a, i), what));
  }

  private static int integer(Object[] a, int i, int fallback, String what) {
    // The fallback covers both a missing argument and an explicit null; any other value must be a
    // number.
    return arg(a, i) == null ? fallback : integer(a, i, what);
  }

  private String path(Process p, Object[] a, int i, String what) {
    // Relative paths resolve against the caller's working folder, so each process reads paths from
    // its own cwd.
    return Vfs.normalize(p.cwd, text(a, i, what));
  }

  private static NativeFn fn(String name, NativeFn.Impl impl) {
    // Only FsException is translated, into a Volt error at position 0 carrying the same message;
    // Volt errors and every other exception pass through unchanged.
    return new NativeFn(name, (vm, args) -> {
      try {
        return impl.call(vm, args);
      } catch (FsException e) {
        throw new VoltException(e.getMessage(), 0);
      }
    });
  }

  /** The name each module was made under, so its natives are named {@code module.field}: a machine image
   *  finds every native by a name no other native of the machine shares. */
  private final Map<VMap, String> moduleNames = new java.util.IdentityHashMap<>();

  private VMap module(Map<String, Object> into, String name) {
    VMap m = new VMap();
    // The module is registered both as a global and in moduleNames, which put consults to give
    // each native its qualified name.
    into.put(name, m);
    moduleNames.put(m, name);
    return m;
  }

  private void put(VMap module, String name, NativeFn.Impl impl) {
    // A module map not made through module() has no recorded name, so its natives keep the bare
    // field name; otherwise "read" in fs becomes "fs.read".
    String owner = moduleNames.get(module);
    module.put(name, fn(owner == null ? name : owner + "." + name, impl));
  }

  /**
   * Why it exists: a colour argument is a 24-bit number, a "#RRGGBB"
   * string, or a palette NAME, and the draw calls share that reading.
   */
  int color(Object v, String what) {
    // A number keeps only its low 24 bits: 0x1FF8800 reads as 0xFF8800.
    if (v instanceof Double d) return d.intValue() & 0xFFFFFF;
    if (v instanceof String s) {
      // named colours are looked up first, then "#RRGGBB"
      Object named = kernel.colors().get(s.toLowerCase(Locale.ROOT));
      // The lookup ignores case because the key is lowered first, and only a Double entry in the
      // colour map counts as a colour.
      if (named instanceof Double n) return n.intValue();
      // The string must be exactly "#" plus six hex digits; "#F80" and "#FF880000" both fall
      // through to the error.
      if (s.startsWith("#") && s.length() == 7) {
        try {
          return Integer.parseInt(s.substring(1), 16);
        } catch (NumberFormatException ignored) {
          // falls through to the error
        }
      }
    }
    // Reached for null, booleans, lists, unknown names and malformed "#" strings alike, so every
    // draw call reports the same message.
    throw new VoltException(
        what + " needs a colour: a number like 0xFF8800, \"#FF8800\" or a name like \"red\"", 0);
  }

  // the named colours offered to programs through the colour map
  private static final Object[][] NAMED = {
      {"black", 0x0B0D12}, {"white", 0xF4F6FA}, {"gray", 0xA3ACBD}, {"darkgray", 0x707A8D},
      {"lightgray", 0xC9CED8}, {"red", 0xE0525A}, {"green", 0x3FBF6A}, {"blue", 0x3D6DF2},
      {"yellow", 0xF2D55C}, {"cyan", 0x36C5D6}, {"magenta", 0xC06BE6}, {"orange", 0xE89A3C},
      {"pink", 0xE7A4FF}, {"purple", 0x8B5CF6}, {"brown", 0x8B5E3C},
  };

  /**
   * Why it exists: fills a colour map with the named colours.
   */
  static void namedColors(VMap into) {
    // Values are stored as Double, the number type color() accepts from the colour map.
    for (Object[] c : NAMED) into.put(c[0], ((Integer) c[1]).doubleValue());
  }

  /**
   * The note block instruments sound.note accepts.
   */
  static final List<String> INSTRUMENTS = List.of(
      "harp", "bass", "basedrum", "snare", "hat", "bell", "flute", "chime", "guitar", "xylophone",
      "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling");

  /**
   * Why it exists: a raw-pixel draw is capped at this many pixels per call.
   */
  static final int MAX_PIXELS = 9216;

  private void install(Map<String, Object> b) {
    // The shared colour map is exposed as the global "colors", so programs can read the same names
    // color() resolves.
    b.put("colors", kernel.colors());
    // print and write differ only in the trailing newline; both join their arguments with single
    // spaces.
    b.put("print", fn("print", (vm, a) -> { out(proc(vm), join(a) + "\n"); return null; }));
    b.put("write", fn("write", (vm, a) -> { out(proc(vm), join(a)); return null; }));
    b.put("input", fn("input", this::input));
    b.put("sleep", fn("sleep", (vm, a) -> {
      // An absent duration is 0 seconds, which still waits one tick because of the minimum below.
      double seconds = arg(a, 0) == null ? 0 : Values.num(a[0], "sleep");
      // Seconds become ticks at 20 per second, the rate time() divides by: 0.5 s is 10 ticks, and
      // 0.01 s rounds to 0 and is raised to 1, so sleep waits at least one tick.
      return Vm.suspend(new Process.WaitSleep(kernel.ticks() + Math.max(1, Math.round(seconds * 20))));
    }));
    // Seconds since the kernel's tick count began, at 20 ticks per second.
    b.put("time", fn("time", (vm, a) -> kernel.ticks() / 20.0));
    // The exit code defaults to 0, and the process ends through a WaitExit state rather than by
    // returning.
    b.put("exit", fn("exit", (vm, a) -> Vm.suspend(new Process.WaitExit(integer(a, 0, 0, "exit")))));
    b.put("import", fn("import", this::importModule));

    installFs(module(b, "fs"));
    installProc(module(b, "proc"));
    installWin(module(b, "win"));
    installDraw(module(b, "draw"));
    installTerm(module(b, "term"));
    installEvents(module(b, "event"), module(b, "timer"));
    installSys(module(b, "sys"));
    installDev(module(b, "dev"));
    installNet(module(b, "net"));
    installChip(module(b, "chip"));
    installSound(module(b, "sound"));
    VMap clip = module(b, "clip");
    // clip.get hands back the kernel's clipboard; clip.set stores Values.str of its first
    // argument, so numbers and maps are stored as their text.
    put(clip, "get", (vm, a) -> kernel.clipboard());
    put(clip, "set", (vm, a) -> { kernel.setClipboard(Values.str(arg(a, 0))); return null; });
  }

  // Each argument goes through Values.str and is separated by one space; no arguments give "".
  private static String join(Object[] a) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < a.length; i++) {
      if (i > 0) sb.append(' ');
      sb.append(Values.str(a[i]));
    }
    return sb.toString();
  }

  /**
   * Why it exists: output goes to the process's terminal, or to the kernel log when it has none.
   */
  private void out(Process p, String text) {
    // A program without a terminal writes to the kernel log instead, prefixed with its name and
    // stripped; blank output, such as the lone newline of an empty print(), is dropped there.
    if (p.tty != null) p.tty.write(text);
    else if (!text.isBlank()) kernel.log(p.name + ": " + text.strip());
  }

  /**
   * Why it exists: input reads the terminal's current line: it takes
   * a waiting answer if one arrived, continues the line this program is
   * already reading, starts a line if the terminal is free, or fails if
   * another program is at the keyboard.
   */
  private Object input(Vm vm, Object[] a) {
    Process p = proc(vm);
    // Checked first, so a program with no terminal fails before any waiting answer is looked up.
    if (p.tty == null) throw new VoltException("input() needs a terminal - run this program from Terminal", 0);
    // An answer that arrived while the program was suspended is collected here on the call after
    // resuming, before any new read is started.
    Tty.Result held = p.tty.takePending(p);
    if (held != null) return Kernel.readResult(held);
    // The second argument is an options map; any other value is treated as no options.
    VMap opts = arg(a, 1) instanceof VMap m ? m : new VMap();
    String text = opts.get("text") == null ? null : Values.str(opts.get("text"));
    // -1 tells the terminal that no cursor position was given.
    int cursor  = opts.get("cursor") instanceof Double c ? c.intValue() : -1;
    Tty.Result now;
    // This program already owns the read in progress, so the call updates that line instead of
    // starting another one.
    if (p.tty.reader() == p) {
      java.util.List<String> suggest = null;
      // Suggestions are taken only from a list, each element turned into a string.
      if (opts.get("suggest") instanceof VList list) {
        suggest = new java.util.ArrayList<>();
        for (Object o : list) suggest.add(Values.str(o));
      }
      String forText = opts.get("for") == null ? null : Values.str(opts.get("for"));
      int at = opts.get("at") instanceof Double d ? d.intValue() : 0;
      // paint only while the line still holds the text the caller asked about
      if (opts.get("paint") instanceof String paint
          && (forText == null || forText.equals(p.tty.input()))) {
        // Example: with for set to "ls" and the line now holding "lsx", the paint is skipped,
        // because the typed text moved on after the caller computed it.
        p.tty.paint(paint);
      }
      now = p.tty.continueRead(forText, text, cursor, suggest, at);
    } else if (p.tty.reader() == null) {
      now = p.tty.beginRead(p, arg(a, 0) == null ? "" : Values.str(a[0]), text == null ? "" : text, cursor,
          Values.truthy(opts.get("complete")), Values.truthy(opts.get("live")));
    } else throw new VoltException("the terminal is already waiting for input", 0);
    // A read that finished at once returns its result directly; otherwise the program waits in
    // WaitLine until the line arrives.
    if (now != null) return Kernel.readResult(now);
    return Vm.suspend(new Process.WaitLine());
  }

  /**
   * Why it exists: import "array" finds /rom/lib/array.volt and runs
   * it ONCE - the result is cached per process, and the LOADING marker
   * turns an import loop into an error instead of spinning forever.
   */
  private Object importModule(Vm vm, Object[] a) {
    Process p = proc(vm);
    String name = text(a, 0, "import");
    // Resolution happens before the cache lookup, so the cache key is the resolved file: "array"
    // and "/rom/lib/array" share one entry when both resolve to /rom/lib/array.volt.
    String path = findModule(p, name);
    if (path == null) throw new VoltException("cannot find library '" + name + "' (looked in /rom/lib, /lib and here)", 0);
    // The cache lives on the process, so two processes importing the same library each run it
    // once.
    Object cached = p.modules.get(path);
    if (cached == LOADING) throw new VoltException("'" + name + "' imports itself, or failed to load earlier", 0);
    if (cached != null) return cached;
    // A file that reads as null is compiled as empty source.
    String source = kernel.vfs().read(path);
    // Compiling before the marker is set means a compile error leaves no LOADING entry, so a later
    // import of that path compiles again.
    Closure code = kernel.compile(path, source == null ? "" : source);
    // Marked before the module runs, so an import of the same path during that run meets the
    // marker and fails instead of recursing.
    p.modules.put(path, LOADING);
    // The VM runs the module as a call; the callback swaps the marker for the module's result, so
    // later imports get that value from the cache.
    return new Vm.CallRequest(code, new Object[0], v -> p.modules.put(path, v), new Vm.Import(path));
  }

  // A private object compared by identity, so no Volt value can be mistaken for it.
  private static final Object LOADING = new Object();

  /** The marker of a module still loading, which a kernel image writes by name. */
  static Object loading() {
    // Lets a kernel image write the marker by name and get back this same object when it reads it.
    return LOADING;
  }

  private String findModule(Process p, String name) {
    List<String> candidates = new ArrayList<>();
    // The ".volt" suffix is added unless it is already there: "array" looks for "array.volt".
    String file = name.endsWith(".volt") ? name : name + ".volt";
    // A name with a slash is a path: the suffixed form is tried first, then the name exactly as
    // written, both relative to the working folder.
    if (name.contains("/")) {
      candidates.add(Vfs.normalize(p.cwd, file));
      candidates.add(Vfs.normalize(p.cwd, name));
    } else {
      candidates.add("/rom/lib/" + file);
      candidates.add("/lib/" + file);
      candidates.add(Vfs.normalize(p.cwd, file));
    }
    for (String c : candidates) {
      // Folders are skipped even when they exist, so a folder named like a library does not hide a
      // later candidate.
      if (kernel.vfs().exists(c) && !kernel.vfs().isDir(c)) return c;
    }
    return null;
  }

  // fs  - paths are normalized against the process's working folder

  private void installFs(VMap fs) {
    Vfs vfs = kernel.vfs();
    put(fs, "read", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.read");
      // The folder check comes before the read, so a folder gets its own message instead of "no
      // such file".
      if (vfs.isDir(p)) throw new FsException(p + " is a folder, not a file");
      String body = vfs.read(p);
      if (body == null) throw new FsException("no such file: " + p);
      // Reading costs one unit per 64 characters, rounded down: 6400 characters cost 100, and a
      // file under 64 characters costs nothing.
      vm.charge(body.length() / 64);
      return body;
    });
    put(fs, "write", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.write");
      String body = Values.str(arg(a, 1));
      vfs.write(p, body);
      // changed runs after the write, so an app rescan it starts sees the new contents.
      changed(p);
      vm.charge(body.length() / 64);
      return true;
    });
    put(fs, "append", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.append");
      // A missing file counts as empty, so append creates it.
      String old = vfs.exists(p) ? vfs.read(p) : "";
      String body = (old == null ? "" : old) + Values.str(arg(a, 1));
      // Unlike write, append charges the VM nothing for the text it writes.
      vfs.write(p, body);
      changed(p);
      return true;
    });
    put(fs, "list", (vm, a) -> {
      Process pr = proc(vm);
      // With no argument the working folder is listed.
      String p = arg(a, 0) == null ? pr.cwd : path(pr, a, 0, "fs.list");
      VList out = new VList();
      for (Drive.Entry e : vfs.list(p)) {
        // Each entry's path is built from the listed folder and the entry name, so entries can be
        // handed straight back to other fs calls.
        out.add(new VMap()
            .with("name", e.name())
            .with("dir", e.directory())
            .with("size", (double) e.bytes())
            .with("path", Vfs.child(p, e.name())));
      }
      // Listing costs four units per entry returned.
      vm.charge(out.size() * 4);
      return out;
    });
    put(fs, "exists", (vm, a) -> vfs.exists(path(proc(vm), a, 0, "fs.exists")));
    put(fs, "isdir", (vm, a) -> vfs.isDir(path(proc(vm), a, 0, "fs.isdir")));
    put(fs, "size", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.size");
      String body = vfs.isDir(p) ? null : vfs.read(p);
      // Folders and missing files both report 0 instead of failing.
      return body == null ? 0.0 : (double) body.length();
    });
    put(fs, "mkdir", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.mkdir");
      vfs.mkdir(p);
      changed(p);
      return true;
    });
    put(fs, "remove", (vm, a) -> {
      String p = path(proc(vm), a, 0, "fs.remove");
      vfs.delete(p);
      changed(p);
      return true;
    });
    put(fs, "copy", (vm, a) -> {
      Process pr = proc(vm);
      String to = path(pr, a, 1, "fs.copy");
      String from = path(pr, a, 0, "fs.copy");
      // Copying a file onto a folder puts it inside: /a/x.txt copied to /docs becomes /docs/x.txt;
      // a folder copied onto a folder goes to the given path itself.
      if (vfs.isDir(to) && !vfs.isDir(from)) to = Vfs.child(to, Vfs.name(from));
      vfs.copy(from, to);
      changed(to);
      return to;
    });
    put(fs, "move", (vm, a) -> {
      Process pr = proc(vm);
      String from = path(pr, a, 0, "fs.move");
      String to = path(pr, a, 1, "fs.move");
      // Moving onto an existing folder puts the source inside it, for files and folders alike,
      // unless source and destination are the same path.
      if (vfs.isDir(to) && !from.equals(to)) to = Vfs.child(to, Vfs.name(from));
      vfs.move(from, to);
      // Both paths are reported, since either end of a move can lie under an apps folder or /bin.
      changed(from);
      changed(to);
      return to;
    });
    put(fs, "cwd", (vm, a) -> proc(vm).cwd);
    put(fs, "cd", (vm, a) -> {
      Process pr = proc(vm);
      String p = path(pr, a, 0, "fs.cd");
      // The working folder changes only after the target is confirmed to be a folder; the message
      // tells an existing file apart from a missing path.
      if (!vfs.isDir(p)) throw new FsException(vfs.exists(p) ? p + " is a file, not a folder" : "no such folder: " + p);
      pr.cwd = p;
      return p;
    });
    put(fs, "resolve", (vm, a) -> path(proc(vm), a, 0, "fs.resolve"));
    // Normalized against "/" instead of cwd, so the result does not depend on the working folder:
    // "a/b.txt" gives "b.txt".
    put(fs, "name", (vm, a) -> Vfs.name(Vfs.normalize("/", text(a, 0, "fs.name"))));
    put(fs, "parent", (vm, a) -> Vfs.parent(path(proc(vm), a, 0, "fs.parent")));
    put(fs, "join", (vm, a) -> {
      List<String> parts = new ArrayList<>();
      for (Object part : a) parts.add(Values.str(part));
      // Every argument, whatever its type, is turned to text and joined with "/" before
      // normalizing: fs.join("docs", 3) resolves "docs/3" against cwd.
      return Vfs.normalize(proc(vm).cwd, String.join("/", parts));
    });
    put(fs, "drives", (vm, a) -> {
      VList out = new VList();
      for (Vfs.Mount m : vfs.mounts()) {
        Drive d = m.drive();
        out.add(new VMap()
            .with("path", m.path())
            .with("device", d.device())
            .with("kind", d.kind())
            .with("label", d.label())
            .with("used", (double) d.used())
            .with("capacity", (double) d.capacity())
            .with("readonly", d.readOnly()));
      }
      return out;
    });
    put(fs, "label", (vm, a) -> {
      // With no path the root is used; the label belongs to whichever drive holds the resolved
      // path.
      String p = arg(a, 0) == null ? "/" : path(proc(vm), a, 0, "fs.label");
      Drive d = vfs.resolve(p).drive();
      if (arg(a, 1) != null) {
        d.setLabel(Values.str(a[1]));
        // Renaming a drive starts an app rescan before the new label is returned.
        kernel.scanApps();
      }
      return d.label();
    });
  }

  /**
   * Why it exists: a change under an apps folder or /bin rescans the apps.
   */
  private void changed(String path) {
    // "/apps" is matched anywhere in the path, so /home/apps/x counts; /bin only matches at the
    // start.
    if (path.contains("/apps") || path.startsWith("/bin")) kernel.scanApps();
  }

  private String program(Process p, Object[] a, String what) {
    String p0 = path(p, a, 0, what);
    // Example: "games/snake" that does not exist, beside an existing "games/snake.volt", resolves
    // to the latter; a path that exists is kept as written even without the suffix.
    if (!kernel.vfs().exists(p0) && !p0.endsWith(".volt") && kernel.vfs().exists(p0 + ".volt")) {
      p0 = p0 + ".volt";
    }
    return p0;
  }

  // dev  - the peripheral bus, surfaced to volt.

  private void installDev(VMap dev) {
    put(dev, "list", (vm, a) -> {
      VList out = new VList();
      // Every device on the machine's bus, in the order the bus gives them, as handle maps.
      for (Device d : kernel.machine().bus().devices()) out.add(handle(d));
      return out;
    });
    put(dev, "find", (vm, a) -> {
      String kind = text(a, 0, "device kind");
      for (Device d : kernel.machine().bus().devices()) {
        // The first device of the given kind wins; when none matches the result is null.
        if (d.info().kind().equals(kind)) return handle(d);
      }
      return null;
    });
    put(dev, "open", (vm, a) -> handle(device(a, 0)));
    // Like open, with the bus ABI number added, the same 1.0 that sys.bus_abi returns.
    put(dev, "info", (vm, a) -> handle(device(a, 0)).with("abi", 1.0));
    put(dev, "ops", (vm, a) -> {
      VList out = new VList();
      for (OpSpec op : device(a, 0).ops()) {
        out.add(new VMap()
            .with("name", op.name())
            .with("args", new VList(op.args()))
            .with("doc", op.doc()));
      }
      return out;
    });
    put(dev, "call", (vm, a) -> {
      Device d = device(a, 0);
      String op = text(a, 1, "operation name");
      List<Object> args = new ArrayList<>();
      try {
        // Arguments from the third on are converted to bus values first, so a value the bus cannot
        // carry fails here, before any request is queued.
        for (int i = 2; i < a.length; i++) args.add(BusValues.in(a[i]));
      } catch (DeviceException e) {
        throw new VoltException(e.getMessage(), 0);
      }
      // The request is queued under a ticket and the program is suspended until the kernel answers
      // that ticket.
      long ticket = kernel.requestDevice(proc(vm), d.info().id(), op, args);
      return Vm.suspend(new Process.WaitDevice(ticket));
    });
    // close returns null and changes nothing.
    put(dev, "close", (vm, a) -> null);
    put(dev, "rename", (vm, a) -> {
      Device d = device(a, 0);
      // A missing name is passed to the device as "".
      String name = arg(a, 1) == null ? "" : text(a, 1, "name");
      try {return d.rename(name);} catch (DeviceException e) {throw new VoltException(e.getMessage(), 0);}
    });
  }

  /**
   * Why it exists: a handle is a map with the device's id, kind and label.
   */
  private static VMap handle(Device d) {
    DeviceInfo info = d.info();
    return new VMap()
        .with("id", info.id())
        .with("kind", info.kind())
        .with("label", info.label());
  }

  /**
   * Why it exists: the device calls all go through here: accept a handle
   * map carrying an id, or a plain string naming the device.
   */
  private Device device(Object[] a, int i) {
    Object h = arg(a, i);
    // A handle map is used only when its "id" is a string; otherwise a plain string is taken as
    // the id, and numbers, lists and maps without a string id fail.
    String id = h instanceof VMap m && m.get("id") instanceof String s ? s
        : h instanceof String plain ? plain : null;
    if (id == null) throw new VoltException("expected a device: its name, its id, or a handle from dev.list", 0);
    // The id is looked up afresh on each call, so a handle to a device that has left the bus fails
    // as not connected.
    Device d = kernel.device(id);
    if (d == null) throw new VoltException("device " + id + " is not connected", 0);
    return d;
  }

  // proc

  private static List<String> args(Object[] a, int i) {
    List<String> out = new ArrayList<>();
    Object v = arg(a, i);
    // A list gives one string per element, any other non-null value gives a one-element list, and
    // null gives an empty list.
    if (v instanceof VList list) for (Object o : list) out.add(Values.str(o));
    else if (v != null) out.add(Values.str(v));
    return out;
  }

  private void installProc(VMap proc) {
    put(proc, "pid", (vm, a) -> (double) proc(vm).pid);
    put(proc, "name", (vm, a) -> proc(vm).name);
    put(proc, "args", (vm, a) -> new VList(proc(vm).args));
    put(proc, "spawn", (vm, a) -> {
      Process p = proc(vm);
      // spawn gives the child the caller's terminal and working folder and returns its pid without
      // waiting.
      return (double) kernel.spawn(program(p, a, "proc.spawn"), args(a, 1), p, p.tty, p.cwd).pid;
    });
    put(proc, "launch", (vm, a) -> {
      Process p = proc(vm);
      // launch differs from spawn only in passing no terminal, so the child's print output goes to
      // the kernel log through out().
      return (double) kernel.spawn(program(p, a, "proc.launch"), args(a, 1), p, null, p.cwd).pid;
    });
    put(proc, "run", (vm, a) -> {
      Process p = proc(vm);
      Process child = kernel.spawn(program(p, a, "proc.run"), args(a, 1), p, p.tty, p.cwd);
      // run starts the child like spawn and then suspends until that child ends.
      return Vm.suspend(new Process.WaitChild(child.pid));
    });
    put(proc, "wait", (vm, a) -> {
      int pid = integer(a, 0, "proc.wait");
      // Waiting on a pid the kernel no longer knows answers 0 at once instead of suspending.
      if (kernel.process(pid) == null) return 0.0;
      return Vm.suspend(new Process.WaitChild(pid));
    });
    put(proc, "kill", (vm, a) -> kernel.kill(integer(a, 0, "proc.kill")));
    put(proc, "exit", (vm, a) -> Vm.suspend(new Process.WaitExit(integer(a, 0, 0, "proc.exit"))));
    put(proc, "list", (vm, a) -> {
      VList out = new VList();
      for (Process p : kernel.processes()) {
        // memory is the heap usage the kernel attributes to that process's VM.
        out.add(new VMap()
            .with("pid", (double) p.pid)
            .with("name", p.name)
            .with("path", p.path)
            .with("status", p.status())
            .with("cpu", p.load)
            .with("parent", (double) p.parentPid())
            .with("memory", (double) kernel.heap().usedBy(p.vm))
            .with("windows", (double) p.windows.size()));
      }
      return out;
    });
  }

  // win

  private void installWin(VMap win) {
    put(win, "open", (vm, a) -> {
      Process p = proc(vm);
      // The process name is the default title, and titles are cut to 60 characters.
      String title = arg(a, 0) == null ? p.name : Values.str(a[0]);
      // The default size is 240 by 150.
      int w = integer(a, 1, 240, "win.open");
      int h = integer(a, 2, 150, "win.open");
      Window window = kernel.openWindow(p, title.length() > 60 ? title.substring(0, 60) : title, w, h);
      // "app" is the icon unless the options name another.
      window.icon = "app";
      // optional window settings: icon, resizing, minimum size, background and placement
      Object optsValue = arg(a, 3);
      if (optsValue instanceof VMap opts) {
        Object iconValue = opts.get("icon");
        if (iconValue instanceof String icon) window.icon = icon;
        if (opts.containsKey("resizable")) window.resizable = Values.truthy(opts.get("resizable"));
        if (opts.containsKey("confirmClose")) window.confirmClose = Values.truthy(opts.get("confirmClose"));
        Object minWValue = opts.get("minW");
        // The minimum width is clamped to 20..480 and the minimum height to 10..270; values that
        // are not numbers are ignored.
        if (minWValue instanceof Double d) window.minW = Display.clamp(d.intValue(), 20, 480);
        Object minHValue = opts.get("minH");
        if (minHValue instanceof Double minHDouble) window.minH = Display.clamp(minHDouble.intValue(), 10, 270);
        // background goes through color(), so a bad value throws after the window has already been
        // opened.
        if (opts.get("background") != null) window.background = color(opts.get("background"), "background");
        Object xValue = opts.get("x");
        if (xValue instanceof Double x) {
          Object yValue = opts.get("y");
          if (yValue instanceof Double y) {
            // Placement needs both x and y as numbers; either one alone is ignored.
            kernel.display().move(window,x.intValue(), y.intValue());
          }
        }
        // Centring runs after x and y, so it overrides them: a 240 by 150 window lands at (120,
        // 52).
        if (Values.truthy(opts.get("center"))) kernel.display().move(window, (480 - window.w) / 2, (254 - window.h) / 2);
      }
      // The id is returned as a number; the other win and draw calls find the window again through
      // windowFor.
      return (double) window.id;
    });
    put(win, "close", (vm, a) -> { kernel.closeWindow(kernel.windowFor(proc(vm), arg(a, 0)), false); return true; });
    put(win, "title", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      if (arg(a, 1) != null) {
        String t = Values.str(a[1]);
        // A new title is capped at 60 characters like one given to open; without a second argument
        // the title is only read.
        w.title = t.length() > 60 ? t.substring(0, 60) : t;
        kernel.display().touch();
      }
      return w.title;
    });
    put(win, "size", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      // Reports the content size, not the outer size of the window.
      return new VMap().with("w", (double) w.contentW()).with("h", (double) w.contentH());
    });
    put(win, "focus", (vm, a) -> { kernel.display().raise(kernel.windowFor(proc(vm), arg(a, 0))); return true; });
    put(win, "minimize", (vm, a) -> { kernel.display().minimize(kernel.windowFor(proc(vm), arg(a, 0))); return true; });
    put(win, "maximize", (vm, a) -> { kernel.display().maximize(kernel.windowFor(proc(vm), arg(a, 0))); return true; });
    put(win, "restore", (vm, a) -> { kernel.display().restore(kernel.windowFor(proc(vm), arg(a, 0))); return true; });
    put(win, "move", (vm, a) -> {
      kernel.display().move(kernel.windowFor(proc(vm), arg(a, 0)), integer(a, 1, "win.move"), integer(a, 2, "win.move"));
      return true;
    });
    put(win, "resize", (vm, a) -> {
        Window w = kernel.windowFor(proc(vm), arg(a, 0));
        // The requested size is grown by 2 in width and 15 in height before Display.resize, and
        // the window keeps its x and y: asking for 200 by 100 passes 202 by 115.
        kernel.display().resize(w, w.x, w.y, integer(a, 1, "win.resize") + 2, integer(a, 2, "win.resize") + 14 + 1);
        return true;
    });
    put(win, "list", (vm, a) -> {
      VList out = new VList();
      for (Window w : kernel.display().windows()) {
        out.add(new VMap()
            .with("id", (double) w.id)
            .with("title", w.title)
            .with("pid", (double) w.pid())
            .with("state", w.state.name().toLowerCase(Locale.ROOT)));
      }
      return out;
    });
    // A fixed 480 by 254, the same numbers win.open centres against.
    put(win, "screen", (vm, a) -> new VMap().with("w", 480.0).with("h", 254.0));
  }

  // draw

  private static String clean(String s) {
    // Control characters become spaces and at most 240 characters are kept, so "a\tb" becomes "a
    // b".
    StringBuilder sb = new StringBuilder(Math.min(s.length(), 240));
    for (int i = 0; i < s.length() && sb.length() < 240; i++) {
      char c = s.charAt(i);
      sb.append(c < ' ' ? ' ' : c);
    }
    return sb.toString();
  }

  private void installDraw(VMap draw) {
    // font is a plain map of 6 by 10 pixels per glyph, matching the 6-pixel advance draw.text and
    // draw.measure use.
    draw.put("font", new VMap().with("w", 6.0).with("h", 10.0));
    put(draw, "clear", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      // The back buffer is cleared before the fill is queued.
      w.clearBack();
      // without a colour argument the window's background is used;
      // -1 and -2 stand for the theme's window and terminal colours
      int c = arg(a, 1) != null ? color(a[1], "draw.clear")
          : w.background == -1 ? kernel.theme().color("window")
          : w.background == -2 ? kernel.theme().color("tty_bg")
          : w.background;
      // The fill covers 480 by 270 from the origin.
      w.add(new Window.DrawOp(0, 0, 0, 480, 270, c, null));
      return null;
    });
    // rect, box and line share shape(); only the kind code passed to DrawOp differs: 0, 1 and 4.
    put(draw, "rect", (vm, a) -> shape(vm, a, 0, "draw.rect"));
    put(draw, "box", (vm, a) -> shape(vm, a, 1, "draw.box"));
    put(draw, "line", (vm, a) -> shape(vm, a, 4, "draw.line"));
    put(draw, "text", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      String s = clean(Values.str(arg(a, 3)));
      int c = arg(a, 4) == null ? kernel.theme().color("text") : color(a[4], "draw.text");
      // Scale defaults to 1 and is clamped to 1..4.
      int scale = Math.clamp(integer(a, 5, 1, "draw.text"), 1, 4);
      w.add(new Window.DrawOp(2, integer(a, 1, "draw.text"), integer(a, 2, "draw.text"), scale, 0, c, s));
      // Returns the drawn width from the cleaned text: "hi" at scale 2 is 2 * 6 * 2 = 24 pixels,
      // and characters past 240 are not counted.
      return (double) (s.length() * 6 * scale);
    });
    put(draw, "pixels", this::pixels);
    put(draw, "icon", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      w.add(new Window.DrawOp(3, integer(a, 1, "draw.icon"), integer(a, 2, "draw.icon"), 0, 0, 0, clean(text(a, 3, "draw.icon"))));
      return null;
    });
    put(draw, "item", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      // Item size defaults to 16 and is otherwise clamped to 8..32, used for both width and
      // height.
      int size = arg(a, 4) == null ? 16 : Math.clamp(integer(a, 4, "draw.item"), 8, 32);
      String id = clean(text(a, 3, "draw.item"));
      // clean already caps the id at 240 characters, so this check turns ids of 97 to 240
      // characters into an error.
      if (id.length() > 96) throw new VoltException("draw.item needs an item id like minecraft:stick", 0);
      w.add(new Window.DrawOp(5, integer(a, 1, "draw.item"), integer(a, 2, "draw.item"), size, size, 0, id));
      return null;
    });
    put (draw, "present", (vm, a) -> {
      Window w = kernel.windowFor(proc(vm), arg(a, 0));
      return w.present();
    });
    // measure uses the raw string rather than clean(), at scale 1, so it can exceed the width
    // draw.text reports for text over 240 characters.
    put(draw, "measure", (vm, a) -> (double) (Values.str(arg(a, 0)).length() * 6)); // 6 pixels per character
  }

  /**
   * Why it exists: draws a pw x ph block of pixels. With a palette, each
   * character of the data picks one of up to 16 colours; without one,
   * each pixel is six hex digits. Data of the wrong length throws instead
   * of being truncated.
   */
  private Object pixels(Vm vm, Object[] a) {
    Window w = kernel.windowFor(proc(vm), arg(a, 0));
    int x = integer(a, 1, "draw.pixels");
    int y = integer(a, 2, "draw.pixels");
    int pw = integer(a, 3, "draw.pixels");
    int ph = integer(a, 4, "draw.pixels");
    String data = text(a, 5, "draw.pixels data");
    VMap opts = arg(a, 6) instanceof VMap m ? m : new VMap();
    // The product is taken as a long so a huge width times height cannot wrap into range: 96 by 96
    // is 9216 and passes, 97 by 96 fails.
    if (pw < 1 || ph < 1 || (long) pw * ph > MAX_PIXELS) {
      throw new VoltException("draw.pixels takes 1 to " + MAX_PIXELS + " pixels", 0);
    }
    int scale = opts.get("scale") instanceof Double d ? Math.clamp(d.intValue(), 1, 8) : 1;

    // a palette is always packed as 16 entries; unused ones are 0
    StringBuilder packed = new StringBuilder();
    int mode;
    if (opts.get("palette") instanceof VList palette) {
      // More than 16 colours fails before anything is packed.
      if (palette.size() > 16) throw new VoltException("draw.pixels: a palette holds at most 16 colours", 0);
      for (int i = 0; i < 16; i++) {
        int c = i < palette.size() ? color(palette.get(i), "draw.pixels palette") : 0;
        // Each entry becomes six lowercase hex digits, so the 16 entries form a 96-character
        // header ahead of the data, with missing entries written as 0.
        packed.append(String.format(Locale.ROOT, "%06x", c));
      }
      // With a palette there is one character per pixel: a 4 by 3 block needs 12 characters.
      if (data.length() != pw * ph) {
        throw new VoltException("draw.pixels: " + pw + "x" + ph + " needs " + (pw * ph)
            + " characters, got " + data.length(), 0);
      }
      packed.append(data);
      mode = 0;
    } else {
      // Without a palette a 4 by 3 block needs 72 hex digits.
      if (data.length() != pw * ph * 6) {
        throw new VoltException("draw.pixels: without a palette, each pixel is 6 hex digits ("
            + (pw * ph * 6) + " in all)", 0);
      }
      packed.append(data);
      mode = 1;
    }
    // Drawing costs one unit per 32 data characters.
    vm.charge(data.length() / 32);
    // Scale sits in the low bits and the mode from bit 8 up: scale 2 without a palette packs to 2
    // | 256 = 258, while with a palette it stays 2.
    w.add(new Window.DrawOp(6, x, y, pw, ph, scale | (mode << 8), packed.toString()));
    return null;
  }

  private Object shape(Vm vm, Object[] a, int kind, String what) {
    Window w = kernel.windowFor(proc(vm), arg(a, 0));
    // x, y and two more integers, then a required colour; a missing colour reads as null and
    // throws from color().
    w.add(new Window.DrawOp(kind, integer(a, 1, what), integer(a, 2, what),
        integer(a, 3, what), integer(a, 4, what), color(arg(a, 5), what), null));
    return null;
  }

  // term - the text console

  /**
   * Why it exists: finds the window showing this process's terminal, or
   * null when the process has no terminal or no window shows it.
   */
  private Window ttyWindow(Process p) {
    if (p.tty == null) return null;
    // The first window holding the very same terminal object is returned.
    for (Window w : kernel.display().windows()) if (w.tty == p.tty) return w;
    return null;
  }

  private void installTerm(VMap term) {
    put(term, "open", (vm, a) -> {
      Process p = proc(vm);
      // An open terminal window is reused, so calling term.open twice returns the same id.
      Window existing = ttyWindow(p);
      if (existing != null) return (double) existing.id;
      String title = arg(a, 0) == null ? "Terminal" : Values.str(a[0]);
      // A new terminal window is 438 by 224 and can shrink to 120 by 40.
      Window w = kernel.openWindow(p, title, 438, 224);
      w.icon = "terminal";
      w.minW = 120;
      w.minH = 40;
      kernel.openTerminal(p, w);
      return (double) w.id;
    });
    put(term, "clear", (vm, a) -> {
      Process p = proc(vm);
      // Without a terminal the call does nothing.
      if (p.tty != null) p.tty.clear();
      return null;
    });
    put(term, "color", (vm, a) -> {
      Process p = proc(vm);
      if (p.tty == null) return null;
      Object c = arg(a, 0);
      // Index 7, "gray" in TTY_NAMES, is used when the argument is missing or names no colour.
      int index = 7;
      if (c instanceof Double d) index = d.intValue();
      else if (c instanceof String s) {
        // Names are matched ignoring case; a number is passed on as given.
        for (int i = 0; i < TTY_NAMES.length; i++) if (TTY_NAMES[i].equalsIgnoreCase(s)) index = i;
      }
      p.tty.setColor(index);
      return null;
    });
    put(term, "size", (vm, a) -> {
      Window w = ttyWindow(proc(vm));
      // With no terminal window the size is 72 by 22; otherwise columns are (content width - 6) /
      // 6 and rows (content height - 4) / 10, each at least 1: content of 432 by 204 gives 71 by
      // 20.
      int cols = w == null ? 72 : Math.max(1, (w.contentW() - 6) / 6);
      int rows = w == null ? 22 : Math.max(1, (w.contentH() - 4) / 10);
      return new VMap().with("cols", (double) cols).with("rows", (double) rows);
    });
    put(term, "has", (vm, a) -> proc(vm).tty != null);
  }

  // event  - the whole interactive API surface:
  // wait (blocking), poll (non-blocking), push (from Volt) and timers.

  /**
   * Why it exists: Pull one event if the program already holds one, otherwise wait -
   * optionally with a limit measured in seconds.
   */
  private void installEvents(VMap event, VMap timer) {
    put(event, "wait", (vm, a) -> {
      Process p = proc(vm);
      // A queued event is returned at once without suspending, even when a limit was given.
      if (!p.events.isEmpty()) return p.events.pollFirst();
      long deadline = arg(a, 0) == null
          ? -1 : kernel.ticks() + Math.max(1, Math.round(Values.num(a[0], "event.wait") * 20));
      return Vm.suspend(new Process.WaitEvents(deadline));
    });
    // poll returns null when the queue is empty.
    put(event, "poll", (vm, a) -> proc(vm).events.pollFirst());
    put(event, "push", (vm, a) -> {
      Object value = arg(a, 0);
      // Only maps can be pushed, and they go onto the caller's own event queue.
      if (value instanceof VMap m) { proc(vm).post(m); return null; }
      throw new VoltException("event.push needs a map like {type: \"hello\"}", 0);
    });
    put(timer, "start", (vm, a) -> {
      double seconds = Values.num(arg(a, 0), "timer.start");
      // Seconds are rounded to ticks at 20 per second and the second argument's truthiness is
      // passed along; the timer id comes back as a number.
      return (double) kernel.startTimer(proc(vm), Math.round(seconds * 20), Values.truthy(arg(a, 1)));
    });
    // The timer is removed by its Integer id; the answer is true only if a timer with that id
    // existed.
    put(timer, "stop", (vm, a) -> proc(vm).timers.remove(Integer.valueOf(integer(a, 0, "timer.stop"))) != null);
  }

  // net  - the machine's network cards, numbered from 1.

  /**
   * Why it exists: the card numbered n (absent means the first), from 1.
   */
  private Nic card(Object[] a, int i) {
    List<Nic> cards = kernel.machine().nics();
    if (cards.isEmpty()) throw new VoltException("this computer has no network card", 0);
    // Defaults to card 1; numbers count from 1, so card 2 is the second entry in the list.
    int n = integer(a, i, 1, "card");
    if (n < 1 || n > cards.size()) {
      throw new VoltException("no network card " + n + " (this computer has " + cards.size() + ")", 0);
    }
    return cards.get(n - 1);
  }

  /**
   * Why it exists: a port is a whole number from 0 to 65535, or "*" for
   * every port.
   */
  private static Object port(Object v, String what) {
    // "*" is returned as is; anything else must be a whole number in range: 80 passes, while 80.5
    // and -1 fail.
    if ("*".equals(v)) return "*";
    double d = Values.num(v, what);
    if (d < 0 || d > 65535 || d != Math.floor(d)) {
      throw new VoltException(what + " needs a port from 0 to 65535", 0);
    }
    // Returned as a Double, so listen stores numbers and "*" in the form given.
    return d;
  }

  private void installNet(VMap net) {
    put(net, "cards", (vm, a) -> {
      VList out = new VList();
      List<Nic> cards = kernel.machine().nics();
      for (int i = 0; i < cards.size(); i++) {
        Nic nic = cards.get(i);
        // Card numbers count from 1 in list order, matching card(); router reports whether the
        // card is promiscuous.
        out.add(new VMap()
          .with("card", (double) (i + 1))
          .with("hw", nic.hw())
          .with("address", nic.address())
          .with("router", nic.promiscuous())
          .with("sent", (double) nic.sent())
          .with("received", (double) nic.received())
          .with("dropped", (double) nic.dropped()));
      }
      return out;
    });
    put(net, "address", (vm, a) -> {
      Nic nic = card(a, 0);
      // A second argument sets the address first, with setAddress's IllegalArgumentException
      // turned into a Volt error; the current address is returned either way.
      if (a.length > 1) {
        try { nic.setAddress(Values.str(a[1])); }
        catch (IllegalArgumentException e) { throw new VoltException(e.getMessage(), 0); }
      }
      return nic.address();
    });
    put(net, "send", (vm, a) -> {
      // either one map {to, port, data, card, ...} or to, port, data as arguments
      Object value = arg(a, 0);
      // In the positional form no card is given, so the first card is used.
      VMap f = value instanceof VMap m ? m : new VMap().with("to", arg(a, 0))
        .with("port", arg(a, 1)).with("data", arg(a, 2));
      // The map's card value is wrapped as a one-element argument list so card() applies its usual
      // default and range check.
      Nic nic = card(new Object[]{f.get("card")}, 0);
      // a card without an address can still broadcast to "*" or reach a
      // hardware address directly; a router card needs no address
      String to = Values.text(f.get("to"), "net.send to");
      int port = ((Double) port(f.get("port"), "net.send port")).intValue();
      // from_port defaults to 0 and is checked like port.
      int fromPort =
        f.get("from_port") == null ? 0
          : ((Double) port(f.get("from_port"), "net.send from_port")).intValue();
      // Example: a card whose address is "" may still send to "*" or to an "hw:" target, and a
      // promiscuous card may send anywhere.
      if (nic.address().isEmpty() && !nic.promiscuous()
        && !to.equals("*") && !to.startsWith("hw:")) {
        throw new VoltException("card "
          + (kernel.machine().nics().indexOf(nic) + 1)
          + " has no address yet - net.address(card, \"...\") or ask a router", 0);
      }
      // The send is charged before the data is converted, so a send that fails conversion has
      // still been charged.
      kernel.chargeNetSend();
      Object data;
      try {data = BusValues.in(f.get("data"));}catch (DeviceException e) {
          throw new VoltException("net.send: " + e.getMessage(), 0);}
      Object fromValue = f.get("from");
      // from is passed on only when it is a string, otherwise as null.
      String from = fromValue instanceof String s ? s : null;
      // nic.send's result is returned as a number.
      return (double) nic.send(to, port, fromPort, data, from);
    });
    put(net, "listen", (vm, a) -> {
      // The value added is what port() returns: a Double or "*".
      proc(vm).listens.add(port(arg(a, 0), "net.listen"));
      return null;
    });
    put(net, "unlisten", (vm, a) -> {
      // Removal uses the same value forms, so unlisten(80) matches an earlier listen(80).
      proc(vm).listens.remove(port(arg(a, 0), "net.unlisten"));
      return null;
    });
  }

  // chip  - the microcontrollers in the machine's bays.

  /**
   * Why it exists: a burn into an empty bay, a source over the chip's
   * capacity, or a source that does not compile fails here, at the burn,
   * instead of on the chip later.
   */
  private void installChip(VMap chip) {
    put(chip, "list", (vm, a) -> {
      VList out = new VList();
      // Bays are indexed from 0 here and reported from 1; empty bays are left out of the list.
      for (int bay = 0; bay < kernel.machine().bays(); bay++) {
        Machine.Chip c = kernel.machine().chip(bay);
        if (c != null) {
          // size is the source length in characters.
          out.add(new VMap()
            .with("bay", (double) (bay + 1))
            .with("capacity", (double) c.capacityBytes())
            .with("program", c.name())
            .with("size", (double) c.source().length()));
        }
      }
      return out;
    });
    put(chip, "read", (vm, a) -> {
      // The bay argument defaults to 1 and is shifted to the 0-based index.
      Machine.Chip c = kernel.machine().chip(integer(a, 0, 1, "chip.read") - 1);
      if (c == null) throw new VoltException("no microcontroller in that bay", 0);
      return new VMap().with("name", c.name()).with("source", c.source())
        .with("capacity", (double) c.capacityBytes());
    });
    put(chip, "burn", (vm, a) -> {
      int bay = integer(a, 0, 1, "chip.burn") - 1;
      String name = text(a, 1, "chip.burn name");
      String source = text(a, 2, "chip.burn source");
      Machine.Chip c = kernel.machine().chip(bay);
      if (c == null) throw new VoltException("no microcontroller in bay " + (bay + 1), 0);
      // The source's length in characters is compared against the chip's capacity in bytes.
      if (source.length() > c.capacityBytes()) {
        throw new VoltException(name + " is " + source.length() + " bytes; this chip holds "
          + c.capacityBytes(), 0);
      }
      try {
        // Compiled only as a check; the compiled code is discarded and the source text is what
        // gets burned.
        Volt.compile(source, name);
      } catch (VoltException e) {
        throw new VoltException("it does not compile: " + e.describe(), 0);
      }
      kernel.machine().burn(bay, name, source);
      // Returns the number of characters burned.
      return (double) source.length();
    });
  }

  // sound - note block notes played by a program.

  /**
   * Why it exists: sound.note plays one note on a named instrument, with a
   * pitch from 0 to 24 (12 when absent) and a volume from 0 to 1; the
   * result is what the kernel answers for the note.
   */
  private void installSound(VMap sound) {
    put(sound, "note", (vm, a) -> {
      // Lowered before the lookup, so "Harp" is accepted.
      String instrument = text(a, 0, "sound.note instrument").toLowerCase(Locale.ROOT);
      if (!INSTRUMENTS.contains(instrument)) {
        throw new VoltException("no instrument called " + instrument + " - see sound.instruments()", 0);
      }
      // Pitch defaults to 12 and is clamped to 0..24: 30 becomes 24.
      int note = Math.clamp(integer(a, 1, 12, "sound.note"), 0, 24);
      // Volume defaults to 1 and is clamped to 0..1.
      float volume = arg(a, 2) == null ? 1f : (float) Math.clamp(Values.num(a[2], "sound.note volume"), 0, 1);
      return kernel.note(instrument, note, volume);
    });
    // A fresh ArrayList copy of the constant is handed to Volt.
    put(sound, "instruments", (vm, a) -> new VList(new ArrayList<>(INSTRUMENTS)));
    // limit answers a fixed 12.
    put(sound, "limit", (vm, a) -> 12.0);
  }

  // sys

  /**
   * Why it exists: a theme on the volt side: its id, name, wallpaper,
   * flags, colour tokens and terminal palette.
   */
  private static VMap themeMap(Theme t) {
    VMap colors = new VMap();
    // One number per token in Theme.TOKENS.
    for (String token : Theme.TOKENS) colors.put(token, (double) t.color(token));
    VList tty = new VList();
    // The terminal palette as a list of numbers, in the theme's order.
    for (int c : t.tty()) tty.add((double) c);
    return new VMap()
      .with("id", t.id())
      .with("name", t.name())
      .with("wallpaper", t.wallpaper())
      .with("flags", t.flags())
      .with("colors", colors)
      .with("tty", tty);
  }

  /** A clock reading of a day time: its day, hour, minute and "HH:MM" text. */
  private static VMap clock(long t) {
    // A day spans 24000 units of time.
    long day = t / 24000;
    // Example: t = 0 gives 360 minutes, 06:00; t = 18000 gives 1080 + 360 = 1440, wrapping to
    // 00:00; t = 30000 is day 1 at 12:00.
    long minutes = ((t % 24000 * 1440 / 24000) + 360) % 1440;
    return new VMap()
      .with("day", (double) day)
      .with("hour", (double) (minutes / 60))
      .with("minute", (double) (minutes % 60))
      .with("text", String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
  }

  private void installSys(VMap sys) {
    put(sys, "name", (vm, a) -> "Hard Hoof OS");
    put(sys, "theme", (vm, a) -> themeMap(kernel.theme()));
    put(sys, "themes", (vm, a) -> {
      VList out = new VList();
      for (Theme t : kernel.themes()) out.add(themeMap(t));
      return out;
    });
    put(sys, "set_theme", (vm, a) -> {
      String id = text(a, 0, "sys.set_theme");
      // keep defaults to true when the argument is absent.
      boolean keep = arg(a, 1) == null || Values.truthy(a[1]);
      Theme t = kernel.setTheme(id, keep);
      // A null from setTheme means no theme has that id.
      if (t == null) throw new VoltException("no theme called " + id + " (look in /rom/themes and /etc/themes)", 0);
      return t.name();
    });
    put(sys, "sky", (vm, a) -> {
      Machine.Sky sky = kernel.machine().sky();
      // A machine with no sky answers null.
      if (sky == null) return null;
      // The same mapping as clock() without first reducing to a single day: a dayTime of 6000
      // gives 12:00.
      long minutes = ((sky.dayTime() * 1440L / 24000L) + 360L) % 1440L;
      // utc is the world's own clock, read through clock().
      return new VMap()
          .with("day", (double) sky.day())
          .with("time", (double) sky.dayTime())
          .with("hour", (double) (minutes / 60))
          .with("minute", (double) (minutes % 60))
          .with("moon", (double) sky.moonPhase())
          .with("raining", sky.raining())
          .with("thundering", sky.thundering())
          .with("dimension", sky.dimension())
          .with("biome", sky.biome())
          .with("x", (double) sky.x())
          .with("y", (double) sky.y())
          .with("z", (double) sky.z())
          .with("sky_light", (double) sky.skyLight())
          .with("temperature", (double) sky.temperature())
          .with("utc", clock(kernel.machine().dayTime()));
    });
    put(sys, "weather", (vm, a) -> {
      WorldProbe.WeatherReading w = WorldProbe.weather(kernel.machine());
      // Without a reading the call answers null.
      if (w == null) return null;
      // sky is derived from the cloud value through WorldProbe.sky.
      return new VMap()
          .with("local", w.local())
          .with("rain", w.rain())
          .with("wet", w.wet())
          .with("falls", w.falls())
          .with("thunder", w.thunder())
          .with("thundering", w.thundering())
          .with("wind", new VMap()
              .with("beaufort", (double) w.wind().beaufort())
              .with("speed", w.wind().speed())
              .with("from", w.wind().from())
              .with("low", w.wind().low()))
          .with("cloud", w.cloud())
          .with("sky", WorldProbe.sky(w.cloud()))
          .with("pressure", w.pressure())
          .with("tendency", w.tendency())
          .with("trend", w.trend())
          .with("temperature", w.temperature());
    });
    put(sys, "radar", (vm, a) -> {
      // The radius defaults to WorldProbe.RADAR_DEFAULT.
      WorldProbe.Radar r = WorldProbe.radar(kernel.machine(), integer(a, 0, WorldProbe.RADAR_DEFAULT, "sys.radar"));
      if (r == null) return null;
      VList storms = new VList();
      for (WorldProbe.Storm s : r.storms()) {
        // distance is the straight-line length of the offsets: x 3 and z 4 give 5.
        storms.add(new VMap()
            .with("id", (double) s.id())
            .with("kind", s.kind())
            .with("stage", s.stage())
            .with("x", s.x())
            .with("z", s.z())
            .with("distance", Math.hypot(s.x(), s.z()))
            .with("radius", s.radius())
            .with("length", s.length())
            .with("angle", s.angle())
            .with("rain", s.rain())
            .with("thunder", s.thunder())
            .with("vx", s.vx())
            .with("vz", s.vz()));
      }
      return new VMap()
          .with("radius", (double) r.radius())
          .with("size", (double) r.size())
          .with("rain", r.rain())
          .with("storms", storms)
          .with("drift_x", r.driftX())
          .with("drift_z", r.driftZ());
    });
    put(sys, "lightning", (vm, a) -> {
      List<WorldProbe.Strike> strikes = WorldProbe.lightning(kernel.machine());
      // A null from WorldProbe is passed on as null rather than an empty list.
      if (strikes == null) return null;
      VList out = new VList();
      // Rounding can reach 360, which the modulo turns into 0, so 359.6 degrees reads as 0.
      for (WorldProbe.Strike s : strikes) {
        // The bearing is read in whole degrees from north, as a compass shows it.
        out.add(new VMap()
            .with("age", s.age())
            .with("x", s.x())
            .with("z", s.z())
            .with("distance", Math.hypot(s.x(), s.z()))
            .with("bearing", (double) (Math.round(WeatherInstruments.bearing(s.x(), s.z())) % 360)));
      }
      return out;
    });
    put(sys, "survey", (vm, a) -> {
      // The survey radius defaults to 16.
      int radius = integer(a, 0, 16, "sys.survey");
      Machine.Survey survey = kernel.survey(radius);
      // A null survey means the machine cannot survey.
      if (survey == null) throw new VoltException("this computer cannot survey", 0);
      StringBuilder pixels = new StringBuilder(survey.colors().length * 6);
      VList heights = new VList();
      for (int i = 0; i < survey.colors().length; i++) {
        // Each colour becomes six hex digits in the same order as heights, so index i of both
        // describes one cell.
        pixels.append(String.format(Locale.ROOT, "%06x", survey.colors()[i]));
        heights.add((double) survey.heights()[i]);
      }
      // A survey costs one unit per four cells.
      vm.charge(survey.colors().length / 4);
      return new VMap()
          .with("size", (double) survey.size())
          .with("pixels", pixels.toString())
          .with("heights", heights)
          .with("center_y", (double) survey.centerY());
    });
    put(sys, "version", (vm, a) -> "Hard Hoof OS 2.0");
    // uptime is the same figure as time().
    put(sys, "uptime", (vm, a) -> kernel.ticks() / 20.0);
    // The local time where the machine stands, the taskbar's clock, with the world's own under utc.
    put(sys, "clock", (vm, a) -> clock(DesktopSync.clock(kernel.machine())).with("utc", clock(kernel.machine().dayTime())));
    put(sys, "power", (vm, a) -> {
      Machine m = kernel.machine();
      // Stored and capacity are millijoules divided by 1000: 2500 gives 2.5.
      return new VMap()
          .with("watts", m.watts())
          .with("stored", m.storedMillijoules() / 1000.0)
          .with("capacity", m.capacityMillijoules() / 1000.0)
          .with("supplied", m.supplied());
    });
    // the bus ABI version, the same number dev.info reports as "abi"
    put(sys, "bus_abi", (vm, a) -> 1.0);
    // processes counts every process the kernel lists.
    put(sys, "cpu", (vm, a) -> new VMap()
      .with("load", kernel.load())
      .with("hz", (double) kernel.machine().clockHz())
      .with("processes", (double) kernel.processes().size()));
    put(sys, "machine", (vm, a) -> new VMap()
      .with("kind", kernel.machine().kind())
      .with("clock_hz", (double) kernel.machine().clockHz())
      .with("ram", (double) kernel.machine().ramBytes())
      .with("cards", (double) kernel.machine().nics().size()));
    put(sys, "lock", (vm, a) -> {
      kernel.lock(proc(vm));
      return null;
    });
    put(sys, "unlock", (vm, a) -> {
      // A missing or null argument is passed to unlock as ""; a false answer becomes the error.
      if (!kernel.unlock(proc(vm), a.length > 0 && a[0] != null ? Values.str(a[0]) : "")) {
        throw new VoltException("only the program that locked the screen can unlock it", 0);
      }
      return null;
    });
    put(sys, "locked", (vm, a) -> kernel.locked());
    put(sys, "user", (vm, a) -> kernel.user());
    // the operator at the keyboard: name, id and seconds since they last typed
    put(sys, "operator", (vm, a) -> kernel.operator() == null ? null
      : new VMap()
        .with("name", kernel.operatorName())
        .with("id", kernel.operator().toString())
        .with("idle", (double) kernel.operatorIdleSeconds()));
    // With no operator the company is null.
    put(sys, "company", (vm, a) -> kernel.operator() == null ? null
      : kernel.machine().companyOf(kernel.operator()));
    // WRITE what "company" only READS. Refused while idle > 30: naming a
    // COMPANY is something a PLAYER does at their terminal, so a program
    // alone at the screen cannot name one.
    put(sys, "set_company", (vm, a) -> {
      // An idle time of 30 seconds is still accepted; 31 is refused.
      if (kernel.operator() == null || kernel.operatorIdleSeconds() > 30) {
        throw new VoltException("nobody is at the keyboard: a company is named by the player typing", 0);
      }
      // The value returned is the one setCompany gives back, not necessarily the text passed in.
      String kept = kernel.machine().setCompany(kernel.operator(), text(a, 0, "sys.set_company"));
      if (kept == null) throw new VoltException("this computer cannot name companies", 0);
      return kept;
    });
    // hex SHA-256 of the text's UTF-8 bytes
    put(sys, "hash", (vm, a) -> {
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(text(a, 0, "sys.hash").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The digest is 32 bytes, so the answer is 64 lowercase hex digits for any input.
        return HexFormat.of().formatHex(digest);
      } catch (NoSuchAlgorithmException e) {
        throw new VoltException("no SHA-256 here", 0);
      }
    });
    put(sys, "memory", (vm, a) -> {
      Heap heap = kernel.heap();
      // measure runs before the figures are read, so they include this VM's current usage.
      heap.measure(vm);
      return new VMap()
        .with("total", (double) heap.capacity())
        .with("used", (double) heap.used())
        .with("free", (double) heap.free())
        .with("mine", (double) heap.usedBy(vm));
    });
    put(sys, "label", (vm, a) -> {
      Drive root = kernel.vfs().resolve("/").drive();
      // sys.label renames the root drive; unlike fs.label it does not start an app rescan.
      if (arg(a, 0) != null) root.setLabel(Values.str(a[0]));
      return root.label();
    });
    put(sys, "reboot", (vm, a) -> {
      kernel.requestReboot();
      // After asking for a reboot the caller exits with code 0.
      return Vm.suspend(new Process.WaitExit(0));
    });
    put(sys, "shutdown", (vm, a) -> {
      kernel.machine().switchOff();
      // The machine is switched off and the caller exits with code 0.
      return Vm.suspend(new Process.WaitExit(0));
    });
    // The line carries the process name like out(), but is logged even when blank.
    put(sys, "log", (vm, a) -> { kernel.log(proc(vm).name + ": " + join(a)); return null; });
    put(sys, "logs", (vm, a) -> new VList(kernel.log()));
    // notify joins its arguments like print, without a newline.
    put(sys, "notify", (vm, a) -> { kernel.toast(join(a)); return null; });
    put(sys, "apps", (vm, a) -> {
      // Apps are rescanned first, so the list reflects the files as they are now.
      kernel.scanApps();
      VList out = new VList();
      for (Kernel.App app : kernel.apps()) {
        out.add(new VMap().with("name", app.name()).with("path", app.path()).with("icon", app.icon()));
      }
      return out;
    });
  }
}
