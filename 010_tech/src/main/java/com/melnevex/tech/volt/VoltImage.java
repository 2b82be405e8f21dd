package com.melnevex.tech.volt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/// A whole machine frozen to bytes: its values, its closures and the code they run.
///
/// Values are written as tagged records, each numbered as it goes down: a thing met a second
/// time is written as a reference to its number, which keeps the sharing and the cycles of
/// the live machine. Cells go down as cells, so closures keep sharing variables.
/// Code is written by unit: its chunk name, its hash and, when the ROM cannot give the same
/// source back, the source itself; the reader compiles it again and checks the hash.
/// Natives and builtin modules go down by name and are found again in the reading machine.
public final class VoltImage {

	/// The layout of the file's records.
	public static final int FORMAT = 1;

	/// The file's magic number, and the tag in front of each record.
	private static final int
		MAGIC = 0x56_4F_4C_54,
		NULL = 0, TRUE = 1, FALSE = 2, DOUBLE = 3, REF = 4, STRING = 5, TEXT_REF = 6,
		LIST = 7, MAP = 8, RANGE = 9, CELL = 10, CLOSURE = 11, NATIVE = 12,
		MODULE = 13, IMPORT = 14, JLIST = 15, JMAP = 16, ITER = 17, HOST = 18, UNIT = 19;

	private VoltImage() {}

	/// Something could not be written or could not be read back.
	public static final class ImageException extends RuntimeException {

		public ImageException(String message) {
			super(message);
		}
	}

	/// Writes and reads back the values only the embedding host knows about.
	public interface Host {

		/// Whether this is one of this host's objects.
		boolean handles(Object java);

		/// Write the host's object: the host's record, into `into`.
		void write(Object java, Writer into) throws IOException;

		/// Read the host's object back from the record.
		Object read(Reader from) throws IOException;
	}

	/// What writes or reads the body of an image. `Consumer` cannot throw a checked
	/// exception, so this one can.
	@FunctionalInterface
	public interface Body<T> {
		void accept(T target) throws IOException;
	}

	/// Writes an image: the header, then whatever `body` writes.
	/// @param body writes the machine itself.
	public static byte[] write(Map<String, Object> builtins, Function<String, String> rom,
			Host host, Body<Writer> body) {

		// The buffer grows as needed; the starting size only saves early copies.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(16_384);
		try {

			Writer w = new Writer(bytes, builtins, rom, host);
			w.header();
			body.accept(w);
			// The bytes are taken from the buffer below, so the stream must be flushed first or
			// its tail would be lost.
			w.out.flush();
		}
		catch (IOException e) {
			throw new ImageException("could not write the image: " + e.getMessage());
		}
		return bytes.toByteArray();
	}

	/// Unfreezing a machine.
	/// @param body reads it, receiving the machine as it was.
	/// @throws ImageException if the file is not this format, not this machine's, or damaged.
	public static void read(byte[] image, Map<String, Object> builtins, Function<String, String> rom,
			Host host, Body<Reader> body) {

		try {

			var r = new Reader(new DataInputStream(new ByteArrayInputStream(image)), builtins, rom, host);
			r.header();
			body.accept(r);
		}
		// A damaged file can spell anything: a length too large to hold is a way out, not a crash.
		catch (IOException e) {
			throw new ImageException("the image is damaged: " + e.getMessage());
		}
		catch (RuntimeException e) {
			// Our own errors already say what went wrong; only foreign runtime failures, such as a
			// bad cast or an index past the end, are wrapped.
			if (e instanceof ImageException) throw e;
			throw new ImageException("the image is damaged: " + e);
		}
	}

	/// What a machine has already, named the fixed way: `module.field`, a top-level name alone.
	private static void names(Map<String, Object> builtins, Map<Object, String> modules,
			Map<String, NativeFn> natives) {

		// Sorted by name, so when one map or native is reachable under two names the first in name
		// order wins, the same way on the writing and the reading side.
		for (var e : new TreeMap<>(builtins).entrySet()) {
			if (e.getValue() instanceof NativeFn n) natives.putIfAbsent(n.name, n);
			if (e.getValue() instanceof VMap m) {
				modules.putIfAbsent(m, e.getKey());
				for (var f : m.entrySet()) {
					if (f.getValue() instanceof NativeFn n) natives.putIfAbsent(n.name, n);
					if (f.getValue() instanceof VMap inner)
						modules.putIfAbsent(inner, e.getKey() + "." + f.getKey());
				}
			}
		}
	}

	/// Writes the machine.
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final class Writer {

		private final DataOutputStream out;

		/// Every value already written, by identity.
		private final Map<Object, Integer> ids = new IdentityHashMap<>();

		/// The builtin modules by the name they are reached by.
		private final Map<Object, String> modules = new IdentityHashMap<>();
		private final Map<String, NativeFn> natives = new HashMap<>();
		private final Function<String, String> rom;
		private final Host host;

		/// The units, by number: a unit is described the first time it is met, and after that
		/// only its number is written.
		private final Map<Unit, Integer> unitIds = new IdentityHashMap<>();
		private final Map<String, Integer> texts = new HashMap<>(); // a string, told by its text

		private int next;

		Writer(OutputStream out, Map<String, Object> builtins, Function<String, String> rom, Host host) {
			this.out = new DataOutputStream(out);
			this.rom = rom;
			this.host = host;
			names(builtins, modules, natives);
		}

		private void header() throws IOException {
			out.writeInt(MAGIC);
			out.writeInt(FORMAT);
			// Must match the instruction set the Reader checks; code compiled for another set is
			// refused at read time.
			out.writeInt(1); // the instruction set
		}

		/// How many units have been written so far.
		public int units() {
			return unitIds.size();
		}

		public void writeInt(int v) throws IOException {
			out.writeInt(v);
		}

		public void writeLong(long v) throws IOException {
			out.writeLong(v);
		}

		public void writeBoolean(boolean v) throws IOException {
			out.writeBoolean(v);
		}

		public void writeByte(int v) throws IOException {
			out.writeByte(v);
		}

		public void writeDouble(double v) throws IOException {
			out.writeLong(Double.doubleToRawLongBits(v));
		}

		/// A string, null included: a byte per character when the text is ascii, two otherwise.
		public void string(String s) throws IOException {
			// A length of -1 marks null, which the Reader turns back into null; an empty string
			// writes length 0.
			if (s == null) { out.writeInt(-1); return; }

			out.writeInt(s.length());
			boolean ascii = true;
			// The scan stops at the first non-ascii character; one such character sends the whole
			// text as two-byte chars.
			for (int i = 0; i < s.length() && ascii; i++) ascii = s.charAt(i) < 0x80;
			out.writeBoolean(ascii);
			if (ascii) {
				var b = new byte[s.length()];
				for (int k = 0; k < b.length; k++) b[k] = (byte) s.charAt(k);
				out.write(b);
			}
			else for (int k = 0; k < s.length(); k++) out.writeChar(s.charAt(k));
		}

		private int register(Object o) {

			int id = next++;
			// Strings are numbered but not kept by identity: they are found again through texts,
			// so two equal strings written separately share one number.
			if (!(o instanceof String)) ids.put(o, id);
			return id;
		}

		/// One value. The boring ones in a byte, the shared ones as numbers.
		public void value(Object v) throws IOException {
			switch (v) {
				case null -> out.writeByte(NULL);
				case Boolean b -> out.writeByte(b ? TRUE : FALSE);
				case Double d -> { out.writeByte(DOUBLE); out.writeLong(Double.doubleToRawLongBits(d)); }
				default -> object(v);
			}
		}

		// The order of checks matters: a builtin module is also a VMap, so the module name must be
		// looked up before the VMap case, or its contents would be written as a fresh map.
		private void object(Object v) throws IOException {

			// A string is shared by its text, not by its identity.
			if (v instanceof String s) {
				Integer same = texts.get(s);
				if (same != null) { out.writeByte(TEXT_REF); out.writeInt(same); }
				else { texts.put(s, register(s)); out.writeByte(STRING); string(s); }
				return;
			}

			Integer id = ids.get(v);
			// A value seen before is written as a reference only; this is what stops a cycle from
			// recursing forever.
			if (id != null) { out.writeByte(REF); out.writeInt(id); return; }

			// A builtin module is told by the name it is reached by; its contents go down in modules().
			String module = modules.get(v);
			if (module != null) {
				register(v);
				out.writeByte(MODULE);
				string(module);
				return;
			}

			switch (v) {

				case VList l -> {
					// Each value is numbered before its contents go down, so a child pointing back
					// at its parent finds the number already taken. The Reader reserves numbers in
					// the same order.
					register(l); out.writeByte(LIST);
					out.writeInt(l.size());
					for (Object o : l) value(o);
				}
				case VMap m -> {
					register(m); out.writeByte(MAP);
					out.writeInt(m.size());
					for (var e : m.entrySet()) { value(e.getKey()); value(e.getValue()); }
				}
				case VRange r -> { register(r); out.writeByte(RANGE);
					writeDouble(r.start()); writeDouble(r.end()); writeDouble(r.step());
				}
				case Cell c -> { register(c); out.writeByte(CELL); value(c.value); }
				case Closure c -> {
					register(c); out.writeByte(CLOSURE);
					// The proto goes down before the upvalue count, the order the Reader takes
					// them in.
					proto(c.proto); out.writeInt(c.upvalues.length);
					for (Cell cell : c.upvalues) value(cell);
				}

				case NativeFn n -> {

					// Only the very native object the machine was built with may be saved; another
					// native sharing its name would be read back as the machine's own.
					if (natives.get(n.name) != n)
						throw new ImageException("cannot save the native " + n.name
								+ ": it is not one of the machine's");
					register(n); out.writeByte(NATIVE);
					string(n.name);
				}

				case Vm.Import imp -> {
					register(imp); out.writeByte(IMPORT);
					string(imp.path());
				}

				// Plain Java lists and maps.
				case List<?> l -> { register(l); out.writeByte(JLIST);
					out.writeInt(l.size());
					for (Object o : l) value(o);
				}
				case Map<?, ?> m -> { register(m); out.writeByte(JMAP);
					// the kind is kept: insertion-ordered, sorted, or plain
					out.writeByte(m instanceof LinkedHashMap ? 1 : m instanceof TreeMap ? 2 : 0);
					out.writeInt(m.size());
					for (var e : m.entrySet()) { value(e.getKey()); value(e.getValue()); }
				}

				default -> {
					if (Vm.isIter(v)) { register(v); out.writeByte(ITER); Vm.writeIter(v, this); return; }
					if (host != null && host.handles(v)) { register(v); out.writeByte(HOST); host.write(v, this); return; }
					throw new ImageException("cannot save a " + v.getClass().getSimpleName());
				}
			}
		}

		private void proto(Proto p) throws IOException {

			if (p.unit == null) throw new ImageException("code without a unit: " + p.name);

			Integer u = unitIds.get(p.unit);
			if (u == null) {
				// Units are numbered in the order first met, the same order in which the Reader
				// appends them to its list, so the numbers match without an explicit table.
				u = unitIds.size();
				unitIds.put(p.unit, u);
				// -1 tells the Reader that a unit description follows before the unit's number.
				out.writeInt(-1);
				// the source goes only when the ROM cannot give it back; the hash is checked
				// either way, so a program that has changed in the ROM will not read.
				Unit unit = p.unit;
				string(unit.chunk);
				out.writeBoolean(unit.repl);
				// Written as raw bytes with no length; the Reader takes exactly 32, so the hash
				// must be that long.
				out.write(unit.hash());
				String now = rom.apply(unit.chunk);
				boolean embedded = now == null || !now.equals(unit.source);
				out.writeBoolean(embedded);
				if (embedded) string(unit.source);
			}
			out.writeInt(u);
			out.writeInt(p.index);
		}

		/// The machine itself.
		public void vm(Vm vm) throws IOException {
			vm.save(this);
		}

		/// The builtin modules' current contents, in name order.
		public void modules() throws IOException {
			var all = new ArrayList<>(modules.entrySet());
			// Sorted by name so the same machine writes the same bytes each time.
			all.sort(Map.Entry.comparingByValue());
			out.writeInt(all.size());
			for (var e : all) {
				string(e.getValue());
				var m = (VMap) e.getKey();
				out.writeInt(m.size());
				for (var f : m.entrySet()) { value(f.getKey()); value(f.getValue()); }
			}
		}
	}

	/// Reads a machine the way `Writer` wrote it.
	@SuppressWarnings("unchecked")
	public static final class Reader {

		private final DataInputStream in;
		private final List<Object> objects = new ArrayList<>();
		private final Map<String, Object> modules = new HashMap<>();
		private final Map<String, NativeFn> natives = new HashMap<>();
		private final Function<String, String> rom;
		private final Host host;

		/// The units read so far, by number, each as its list of protos.
		private final List<List<Proto>> units = new ArrayList<>();
		private final List<Unit> unitList = new ArrayList<>();

		Reader(DataInputStream in, Map<String, Object> builtins, Function<String, String> rom, Host host) {
			this.in = in;
			this.rom = rom;
			this.host = host;
			var byObject = new IdentityHashMap<Object, String>();
			names(builtins, byObject, natives);
			for (var e : byObject.entrySet()) modules.put(e.getValue(), e.getKey());
		}

		private void header() throws IOException {

			if (in.readInt() != MAGIC) throw new ImageException("not a Volt machine image");
			int format = in.readInt();
			if (format != FORMAT)
				throw new ImageException("image format " + format + ", this machine reads " + FORMAT);
			int isa = in.readInt();
			if (isa != 1)
				throw new ImageException("its programs were compiled for Volt instruction set " + isa
						+ ", this is 1");
		}

		/// One unit: its source, from the file or from the ROM, checked by hash and compiled again.
		private void unit() throws IOException {

			String chunk = string();
			boolean repl = in.readBoolean();
			// The hash is written without a length, so its size is fixed here at 32 bytes.
			byte[] hash = in.readNBytes(32);
			boolean embedded = in.readBoolean();
			// A unit not embedded must still be in the ROM; its source is fetched again and must
			// hash the same as when written.
			String source = embedded ? string() : rom.apply(chunk);
			if (source == null) throw new ImageException(chunk + " is no longer in the ROM");
			if (!Arrays.equals(hash, Unit.hash(source, repl)))
				throw new ImageException(chunk + (embedded
						? " is damaged"
						: " changed in the ROM since the image was made"));

			Proto root = Compiler.compile(source, chunk, repl);
			unitList.add(root.unit);
			// The protos are indexed by the numbers the Writer gave them, so the compiler must
			// number them the same way again.
			units.add(root.unit.protos);
		}

		/// The units read from the image so far.
		public List<Unit> units() {
			return List.copyOf(unitList);
		}

		public int readInt() throws IOException {
			return in.readInt();
		}

		public long readLong() throws IOException {
			return in.readLong();
		}

		public boolean readBoolean() throws IOException {
			return in.readBoolean();
		}

		public int readByte() throws IOException {
			return in.readByte();
		}

		public double readDouble() throws IOException {
			return Double.longBitsToDouble(in.readLong());
		}

		/// A string as written: ascii in a byte each, anything else in two.
		public String string() throws IOException {

			int n = in.readInt();
			if (n < 0) return null;
			// Caps the allocation a damaged length could ask for, at 16,777,216 characters.
			if (n > (1 << 24)) throw new ImageException("text too long: " + n);

			boolean ascii = in.readBoolean();
			if (ascii) {
				byte[] b = in.readNBytes(n);
				char[] c = new char[n];
				// Masked to seven bits: ascii text never has the top bit set, so a damaged byte
				// still gives a character under 0x80.
				for (int i = 0; i < n; i++) c[i] = (char) (b[i] & 0x7f);
				return new String(c);
			}

			char[] c = new char[n];
			for (int i = 0; i < n; i++) c[i] = in.readChar();
			return new String(c);
		}

		private int reserve() {
			objects.add(null);
			return objects.size() - 1;
		}

		private <T> T set(int id, T o) {
			objects.set(id, o);
			return o;
		}

		public Object value() throws IOException {

			int tag = in.readByte();
			return switch (tag) {
				case NULL -> null;
				case TRUE -> Boolean.TRUE;
				case FALSE -> Boolean.FALSE;
				case DOUBLE -> Double.longBitsToDouble(in.readLong());
				// Strings and other objects share one numbering, so both kinds of reference look
				// in the same list.
				case REF, TEXT_REF -> objects.get(in.readInt());
				default -> object(tag, null);
			};
		}

		/// Reads a map into `into` instead of making a new one, so the caller keeps its own map.
		public <M extends Map<?, ?>> M fill(M into) throws IOException {
			int tag = in.readByte();
			if (tag == REF) {
				var known = objects.get(in.readInt());
				// Only the caller's own map may come back as a reference; any other shared object
				// would be lost when the data is poured into into.
				if (known != into) throw new ImageException("a map was shared where it should not be");
				return into;
			}
			if (tag != JMAP) throw new ImageException("expected a map, found tag " + tag);
			return (M) object(JMAP, into);
		}

		@SuppressWarnings("rawtypes")
		private Object object(int tag, Map<?, ?> target) throws IOException {

			// Every record takes its number at its start, before its contents are read, matching
			// the Writer's register-before-contents order.
			int id = reserve();
			switch (tag) {

				case STRING:
					return set(id, string());

				case LIST: {
					var l = set(id, new VList());
					int n = in.readInt();
					for (int i = 0; i < n; i++) l.add(value());
					return l;
				}

				case MAP: {
					var m = set(id, new VMap());
					int n = in.readInt();
					for (int i = 0; i < n; i++) m.put(value(), value());
					return m;
				}

				case RANGE:
					return set(id, new VRange(readDouble(), readDouble(), readDouble()));

				case CELL: {
					var c = set(id, new Cell(null)); // told before filled: cells cycle with closures
					c.value = value();
					return c;
				}

				case CLOSURE: {
					Proto p = proto();
					Cell[] cells = new Cell[in.readInt()];
					// The closure is registered before its cells are read, because a cell can hold
					// this closure itself.
					var c = set(id, new Closure(p, cells));
					for (int i = 0; i < cells.length; i++) cells[i] = (Cell) value();
					return c;
				}

				case NATIVE: {
					String name = string();
					NativeFn n = natives.get(name);
					if (n == null) throw new ImageException("this machine has no native " + name);
					return set(id, n);
				}

				case MODULE: {
					String path = string();
					Object m = modules.get(path);
					if (m == null) throw new ImageException("this machine has no module " + path);
					return set(id, m);
				}

				case IMPORT:
					return set(id, new Vm.Import(string()));

				case JLIST: {
					List<Object> l = set(id, new ArrayList<>());
					int n = in.readInt();
					for (int i = 0; i < n; i++) l.add(value());
					return l;
				}

				case JMAP: {
					// 1 is insertion-ordered, 2 sorted, anything else a hash map; a caller's
					// target map is used whatever the kind.
					int kind = in.readByte();
					var m = (Map<Object, Object>) (target != null ? target
							: kind == 1 ? new LinkedHashMap<>()
								: kind == 2 ? new TreeMap<>() : new HashMap<>());
					set(id, m);
					int n = in.readInt();
					for (int i = 0; i < n; i++) m.put(value(), value());
					return m;
				}

				case ITER:
					return set(id, Vm.readIter(this));

				case HOST:
					if (host == null) throw new ImageException("a host value, and no host to read it");
					return set(id, host.read(this));

				default:
					throw new ImageException("unknown tag " + tag);
			}
		}

		private Proto proto() throws IOException {

			int u = in.readInt();
			// A new unit is read in place, then its number follows, the same way the Writer lays
			// it down.
			if (u == -1) { unit(); u = in.readInt(); }
			int p = in.readInt();
			if (u < 0 || u >= units.size() || p < 0 || p >= units.get(u).size())
				throw new ImageException("no function " + u + "/" + p);
			return units.get(u).get(p);
		}

		/// The machine itself, built over this one's builtins.
		public Vm vm(Map<String, Object> builtins) throws IOException {
			return Vm.load(this, builtins, null);
		}

		/// The machine itself, its globals read into `globals`.
		public Vm vmInto(Map<String, Object> builtins, Map<String, Object> globals) throws IOException {
			return Vm.load(this, builtins, globals);
		}

		/// The machine's modules, poured back into the same maps the builtins hold.
		@SuppressWarnings("unchecked")
		public void modules() throws IOException {
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				String path = string();
				Object m = modules.get(path);
				if (!(m instanceof VMap map)) throw new ImageException("this machine has no module " + path);
				int size = in.readInt();
				// The builtin map is emptied and refilled rather than replaced, so everything
				// already holding that map sees the restored contents.
				map.clear();
				for (int j = 0; j < size; j++) map.put(value(), value());
			}
		}
	}
}
