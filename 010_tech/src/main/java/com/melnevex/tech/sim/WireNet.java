package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.SourceNetwork;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * The wire-block realization of {@link PowerNet}: {@linkplain Generator generator} nodes are its
 * sources, {@linkplain Bank banks} its storages, and {@link WireLoad} nodes plus reachable ports
 * its loads, all run through a {@link com.melnevex.tech.electricity.PowerNet}. It keeps the shape
 * of the network, the figures of the last delivery, and schedules the next delivery.
 */
public final class WireNet implements PowerNet {
	/**
	 * Type id of this net.
	 */
	static final byte TYPE = 2;

	private static final ElectricSupply OFF = ElectricSupply.OFF;

	/**
	 * Access to ports outside the site's nodes: read their load, and hand them the delivered
	 * supply.
	 */
	public interface Ports {
		/**
		 * The port's load, or null when it draws nothing.
		 */
		com.melnevex.tech.electricity.PowerNet.@Nullable Load read(long probe);

		/**
		 * Delivers the supply to the port; {@code OFF} when nothing was fed to it.
		 */
		void accept(long probe, ElectricSupply supply);
	}

	/**
	 * A wire block of this net: its position, color and gauge.
	 */
	public record Wire(long pos, int color, int gauge) {
	}

	/**
	 * Wiring per driver key; drivers not listed use {@link #fallback}.
	 */
	private final TreeMap<Long, com.melnevex.tech.electricity.PowerNet.Wiring> wiring = new TreeMap<>();
	// Wiring used when the owner has no own entry.
	private com.melnevex.tech.electricity.PowerNet.Wiring fallback =
			new com.melnevex.tech.electricity.PowerNet.Wiring(0, 0);
	/**
	 * This list is always unmodifiable, because it comes from List.of or List.copyOf, so wires()
	 * can hand it out directly.
	 */
	private List<Wire> wires = List.of();
	// Port positions mapped to a per-port byte value.
	private final TreeMap<Long, Integer> ports = new TreeMap<>();
	// Machine terminal positions mapped to a per-terminal byte value.
	private final TreeMap<Long, Integer> terminals = new TreeMap<>();

	// Figures of the last delivery.
	private long lastTick = Long.MIN_VALUE;
	private long lastOwner = Long.MIN_VALUE;
	private int shownMilliamps;
	private int shownMillivolts;
	private long shownMilliwatts;
	private boolean lastBurning;
	private @Nullable Ports reach;
	/**
	 * Generation counter passed with every scheduled delivery.
	 */
	int gen;
	/**
	 * The last built net, reused while its sources and storages are unchanged.
	 */
	private com.melnevex.tech.electricity.@Nullable PowerNet cached;

	/**
	 * Replaces the shape of this net.
	 */
	public void shape(Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> perDriver,
			com.melnevex.tech.electricity.PowerNet.Wiring otherwise, List<Wire> wireBlocks,
			Map<Long, Integer> portLoads, Map<Long, Integer> machineTerminals) {
		wiring.clear();
		wiring.putAll(perDriver);
		fallback = otherwise;
		wires = List.copyOf(wireBlocks);
		ports.clear();
		ports.putAll(portLoads);
		terminals.clear();
		terminals.putAll(machineTerminals);
	}

	/**
	 * Whether the given shape equals the one this net holds.
	 */
	public boolean sameShape(Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> perDriver,
			com.melnevex.tech.electricity.PowerNet.Wiring otherwise, List<Wire> wireBlocks,
			Map<Long, Integer> portLoads, Map<Long, Integer> machineTerminals) {
		return wiring.equals(perDriver) && fallback.equals(otherwise) && wires.equals(wireBlocks)
				&& ports.equals(portLoads) && terminals.equals(machineTerminals);
	}

	/**
	 * The machine terminals, read-only.
	 */
	public Map<Long, Integer> terminals() {
		return Collections.unmodifiableMap(terminals);
	}

	/**
	 * Sets the access to ports outside the site's nodes; null disables them.
	 */
	public void reach(@Nullable Ports cableReads) {
		reach = cableReads;
	}

	public List<Wire> wires() {
		return wires;
	}

	/**
	 * The ports, read-only.
	 */
	public java.util.Map<Long, Integer> portLoads() {
		return java.util.Collections.unmodifiableMap(ports);
	}

	/**
	 * The wiring per driver, read-only.
	 */
	public Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> wiring() {
		return Collections.unmodifiableMap(wiring);
	}

	public com.melnevex.tech.electricity.PowerNet.Wiring fallbackWiring() {
		return fallback;
	}

	/**
	 * The tick of the last delivery.
	 */
	public long lastTick() {
		return lastTick;
	}

	/**
	 * The owner of the last delivery.
	 */
	public long lastOwner() {
		return lastOwner;
	}

	public int shownMilliamps() {
		return shownMilliamps;
	}

	public int shownMillivolts() {
		return shownMillivolts;
	}

	public long shownMilliwatts() {
		return shownMilliwatts;
	}

	/**
	 * Whether the last delivery generated any power.
	 */
	public boolean lastBurning() {
		return lastBurning;
	}

	// ── PowerNet ──

	@Override
	public long supplyMilliwatts(long key, long tick) {
		// This net reports no supply through the key-based PowerNet methods, and setSupply is
		// ignored. Power moves only in onEvent.
		return 0L;
	}

	@Override
	public long nextChange(long tick) {
		return Long.MAX_VALUE;
	}

	@Override
	public void setSupply(long key, long milliwatts) {
	}

	@Override
	public boolean windowed() {
		return true;
	}

	@Override
	public byte type() {
		return TYPE;
	}

	/**
	 * Keys of the loads put into the cached net, removed again when it is reused.
	 */
	private long[] cachedLoads = new long[4];
	private int cachedLoadCount;

	/**
	 * Returns the cached net with its loads removed when it still fits the site's sources and
	 * storages, otherwise a new one.
	 */
	private com.melnevex.tech.electricity.PowerNet build(
			Site ledger, long tick) {
		List<com.melnevex.tech.electricity.PowerNet.Source> sources = new ArrayList<>(2);
		List<com.melnevex.tech.electricity.PowerNet.Storage> storages = new ArrayList<>(2);
		for (Node node : ledger.nodes()) {
			if (node instanceof Generator generator) {
				sources.add(generator.source());
			} else if (node instanceof Bank bank) {
				storages.add(bank.storage());
			}
		}
		com.melnevex.tech.electricity.PowerNet net = cached;
		// The cached net is rebuilt if it was built for a later tick, if its delivery is already
		// due or past, or if the generator or bank lists changed in order or content.
		if (net == null || net.tick() > tick || net.nextDeliveryTick() <= tick
				|| !net.sources().equals(sources) || !net.storages().equals(storages)) {
			// A new net starts with the fallback wiring and no loads. The owner's wiring is set
			// later, just before advance.
			net = new com.melnevex.tech.electricity.PowerNet(fallback, sources, storages, List.of(), tick);
			cached = net;
			cachedLoadCount = 0;
			return net;
		}
		// A reused net still holds the loads from its previous delivery. These are removed so
		// loads are declared fresh each delivery and none is left over.
		for (int i = 0; i < cachedLoadCount; i++) {
			net.removeLoad(cachedLoads[i]);
		}
		cachedLoadCount = 0;
		return net;
	}

	/**
	 * Puts a load into the net and remembers its key for removal on reuse.
	 */
	private void putLoad(com.melnevex.tech.electricity.PowerNet net, long key,
			int resistanceMilliohms, int requestedMilliamps) {
		net.putLoad(new com.melnevex.tech.electricity.PowerNet.Load(
				key, resistanceMilliohms, requestedMilliamps));
		if (cachedLoadCount == cachedLoads.length) {
			// The key buffer doubles when full. It starts at 4 and is never 0, so doubling always
			// grows it.
			cachedLoads = Arrays.copyOf(cachedLoads, cachedLoadCount * 2);
		}
		cachedLoads[cachedLoadCount++] = key;
	}

	@Override
	public void changed(Site ledger, long tick) {
		// The net is built as of the previous tick so that a delivery due on this very tick still
		// counts as pending and gets scheduled.
		schedule(ledger, build(ledger, tick - 1));
	}

	private void schedule(Site ledger, com.melnevex.tech.electricity.PowerNet net) {
		// Each schedule raises gen, so any event scheduled earlier carries an older gen.
		gen++;
		long bite = net.nextDeliveryTick();
		// A net with no upcoming delivery schedules nothing.
		if (bite != Long.MAX_VALUE) {
			ledger.schedulePower(bite, net.owner(), gen);
		}
	}

	@Override
	public void onEvent(Site ledger, long tick) {
		com.melnevex.tech.electricity.PowerNet net = build(ledger, tick - 1);
		long owner = net.owner();
		// Deliver only when the net has an owner and its delivery falls on this tick.
		if (owner != Long.MIN_VALUE && net.nextDeliveryTick() == tick) {
			// Sync the site's loads and declare them.
			List<Node> loads = new ArrayList<>();
			for (Node node : ledger.nodes()) {
				if (node instanceof WireLoad load) {
					// Each load is synced to this tick before it states its resistance and
					// request.
					node.syncBefore(tick, owner);
					loads.add(node);
					putLoad(net, node.key, load.resistanceMilliohms(), load.requestedMilliamps());
				}
			}
			// Ports without a node on the site are read through reach.
			List<Long> present = new ArrayList<>();
			if (reach != null) {
				for (long key : ports.keySet()) {
					// Ports that have a node on the site are already declared as WireLoad nodes
					// and are skipped here, so no load is counted twice.
					if (ledger.node(key) != null) {
						continue;
					}
					com.melnevex.tech.electricity.PowerNet.Load load = reach.read(key);
					if (load == null) {
						continue;
					}
					present.add(key);
					putLoad(net, key, load.resistanceMilliohms(), load.requestedMilliamps());
				}
			}
			// The owner's own wiring applies if it has one; otherwise the fallback does.
			net.setWiring(wiring.getOrDefault(owner, fallback));
			List<com.melnevex.tech.electricity.PowerNet.Segment> segments = net.advance(tick);
			for (com.melnevex.tech.electricity.PowerNet.Source source : net.sources()) {
				Node node = ledger.node(source.key());
				if (node instanceof Generator generator) {
					generator.absorb(source);
				}
			}
			for (com.melnevex.tech.electricity.PowerNet.Storage storage : net.storages()) {
				Node node = ledger.node(storage.key());
				if (node instanceof Bank bank) {
					bank.absorb(storage);
				}
			}
			// The shown figures and the fed supplies come from the last segment.
			Map<Long, ElectricSupply> fed = Map.of();
			lastTick = tick;
			lastOwner = owner;
			shownMillivolts = 0;
			shownMilliamps = 0;
			shownMilliwatts = 0L;
			lastBurning = false;
			for (com.melnevex.tech.electricity.PowerNet.Segment segment : segments) {
				com.melnevex.tech.electricity.PowerNet.Delivery delivery = segment.delivery();
				fed = delivery.loads();
				lastOwner = delivery.owner();
				SourceNetwork.Delivered s = delivery.shown();
				shownMilliamps = s.milliamps();
				shownMillivolts = s.millivolts();
				shownMilliwatts = s.milliwatts();
				lastBurning = delivery.ledger().generated() > 0L;
				com.melnevex.tech.electricity.PowerNet.Ledger books =
						delivery.ledger();
				// The site ledger gets an entry for every segment, not just the last one.
				ledger.ledger.wire(books.generated(), books.delivered(), books.stored(),
						books.wireLoss(), books.overflow(), books.unpaid());
				delivery.charges().forEach((key, supply) -> {
					Node memberNode = ledger.node(key);
					if (memberNode instanceof Bank bank) {
						bank.flow(supply, true, tick);
					}
				});
				delivery.discharges().forEach((key, supply) -> {
					Node memberNode = ledger.node(key);
					if (memberNode instanceof Bank bank) {
						bank.flow(supply, false, tick);
					}
				});
			}
			// Loads without an entry in the delivery get OFF.
			for (Node node : loads) {
				WireLoad load = (WireLoad) node;
				PowerIn powerIn = load.powerIn();
				// The second argument is 7 for a Furnace and 5 for any other load.
				powerIn.deliver(fed.getOrDefault(node.key, OFF), node instanceof Furnace ? 7 : 5);
			}
			if (reach != null) {
				for (long key : present) {
					// Only ports that reported a load this delivery receive a supply, OFF
					// included.
					reach.accept(key, fed.getOrDefault(key, OFF));
				}
			}
			schedule(ledger, net);
			return;
		}
		schedule(ledger, net);
	}

	/**
	 * The field order here has to match read exactly, since the stream holds no tags.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(fallback.capacityMilliamps());
		out.writeInt(fallback.resistanceMilliohms());
		out.writeInt(wiring.size());
		for (Map.Entry<Long, com.melnevex.tech.electricity.PowerNet.Wiring> e : wiring.entrySet()) {
			out.writeLong(e.getKey());
			out.writeInt(e.getValue().capacityMilliamps());
			out.writeInt(e.getValue().resistanceMilliohms());
		}
		out.writeInt(wires.size());
		for (Wire wire : wires) {
			out.writeLong(wire.pos());
			// Color, gauge and the port and terminal values are written as single bytes, so only
			// their low 8 bits survive.
			out.writeByte(wire.color());
			out.writeByte(wire.gauge());
		}
		out.writeInt(ports.size());
		for (Map.Entry<Long, Integer> entry : ports.entrySet()) {
			out.writeLong(entry.getKey());
			out.writeByte(entry.getValue());
		}
		out.writeInt(terminals.size());
		for (Map.Entry<Long, Integer> entry : terminals.entrySet()) {
			out.writeLong(entry.getKey());
			out.writeByte(entry.getValue());
		}
		out.writeLong(lastTick);
		out.writeLong(lastOwner);
		out.writeInt(shownMilliamps);
		out.writeInt(shownMillivolts);
		out.writeLong(shownMilliwatts);
		out.writeBoolean(lastBurning);
	}

	@Override
	public void read(DataInput in) throws IOException {
		fallback = new com.melnevex.tech.electricity.PowerNet.Wiring(in.readInt(), in.readInt());
		wiring.clear();
		for (int count = in.readInt(); count > 0; --count) {
			wiring.put(in.readLong(), new com.melnevex.tech.electricity.PowerNet.Wiring(
					in.readInt(), in.readInt()));
		}
		List<Wire> read = new ArrayList<>();
		for (int count = in.readInt(); count > 0; --count) {
			read.add(new Wire(in.readLong(), in.readByte(), in.readByte()));
		}
		wires = List.copyOf(read);
		ports.clear();
		for (int count = in.readInt(); count > 0; --count) {
			// A byte is read back signed, so a stored 200 returns as -56.
			ports.put(in.readLong(), (int) in.readByte());
		}
		terminals.clear();
		for (int count = in.readInt(); count > 0; --count) {
			terminals.put(in.readLong(), (int) in.readByte());
		}
		// The cached net, loads, reach and gen are not part of the stream. After read, the next
		// build starts a new net.
		lastTick = in.readLong();
		lastOwner = in.readLong();
		shownMilliamps = in.readInt();
		shownMillivolts = in.readInt();
		shownMilliwatts = in.readLong();
		lastBurning = in.readBoolean();
	}
}
