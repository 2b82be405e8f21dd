package com.melnevex.tech.electricity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure per-tick allocation: given a source behind a resistive cable and demands modelled as resistances
 * (`V = I * R`), return each demand's terminal voltage and current.
 */
public final class CircuitSolver {
	public record Demand(long stableKey, int resistanceMilliohms, int requestedMilliamps) {}
	/** Terminal connection. Its `millivolts` is the voltage at the device, after the cable's drop. */
	public record Delivery(long stableKey, ElectricSupply supply) {}

	public static List<Delivery> solve(
		int sourceMillivolts,
		int sourceMaxMilliamps,
		int cableMaxMilliamps,
		int cableResistanceMilliohms,
		Collection<Demand> input
	) {
		// Any non-positive limit switches every demand off, rather than returning an empty list.
		if (sourceMillivolts <= 0 || sourceMaxMilliamps <= 0 || cableMaxMilliamps <= 0) return off(input);
		// Sort by `stableKey` so the allocation does not depend on input order.
		List<Demand> demands = input.stream()
			.filter(d -> d.resistanceMilliohms > 0 && d.requestedMilliamps > 0)
			.sorted(Comparator.comparingLong(Demand::stableKey))
			.toList();
		if (demands.isEmpty()) return List.of();
		int limit = Math.min(sourceMaxMilliamps, cableMaxMilliamps);
		// Bisect for the highest terminal voltage V with `V + I(V) * Rc <= Vs`.
		int lo = 0, hi = sourceMillivolts;
		while (lo < hi) {
			// Rounding the midpoint up makes lo = mid always progress, so the loop ends.
			int mid = lo + (hi - lo + 1) / 2;
			long current = Math.min(currentAt(mid, demands), limit);
			// The cable drop is I × Rc in mV, with Rc in milliohms divided by 1000. A negative
			// resistance counts as zero.
			long required = mid + current * Math.max(0, cableResistanceMilliohms) / 1_000L;
			if (required <= sourceMillivolts) lo = mid; else hi = mid - 1;
		}
		int volts = lo;
		long current = currentAt(volts, demands);
		int[] granted = new int[demands.size()];
		long remaining = 0;
		for (int i = 0; i < demands.size(); i++) {
			Demand d = demands.get(i);
			long desired = Math.min(d.requestedMilliamps, volts * 1_000L / d.resistanceMilliohms);
			// When the total exceeds the limit, each grant is scaled by limit/current, rounding
			// down.
			granted[i] = (int) (current <= limit ? desired : desired * limit / current);
			remaining += granted[i];
		}
		// When capped, hand the rounded-down remainder out in ascending stable-key order.
		if (current > limit) for (int i = 0, left = (int) (limit - remaining); i < demands.size() && left > 0; i++) {
			Demand d = demands.get(i);
			int extra = (int) Math.min(Math.min(d.requestedMilliamps, volts * 1_000L / d.resistanceMilliohms) - granted[i], left);
			granted[i] += extra;
			left -= extra;
		}
		List<Delivery> deliveries = new ArrayList<>(demands.size());
		for (int i = 0; i < demands.size(); i++) {
			Demand d = demands.get(i);
			// A delivery is marked capped when the current was cut short or the voltage sagged
			// below the source voltage.
			boolean current_cap = granted[i] < d.requestedMilliamps || volts < sourceMillivolts;
			var supply = new ElectricSupply(volts, granted[i], (long) volts * granted[i] / 1_000L, current_cap);
			deliveries.add(new Delivery(d.stableKey, supply));
		}
		return deliveries;
	}

	private static long currentAt(int volts, List<Demand> demands) {
		long current = 0;
		for (Demand d : demands) {
			// Saturating addition stops many large demands from overflowing the total.
			current = saturatedAdd(current, Math.min(d.requestedMilliamps, volts * 1_000L / d.resistanceMilliohms));
		}
		return current;
	}

	/** A bank reachable from a source: the current it can give, and its load while charging. */
	public record Bank(long stableKey, int canGiveMilliamps, Demand charge) {}
	public record Pooled(List<Delivery> machines, Map<Long, Integer> discharges,
	                     List<Delivery> charges, int fromOwn) {
		public int machineMilliamps() { return machines.stream().mapToInt(d -> d.supply.milliamps()).sum(); }
		public int chargeMilliamps() { return charges.stream().mapToInt(d -> d.supply.milliamps()).sum(); }
	}

	/**
	 * Machines draw from the source's own current plus the pooled discharge of the banks. Own
	 * current is used first, and banks cover the rest.
	 */
	public static Pooled pooled(int sourceMillivolts, int ownMilliamps, int cableMaxMilliamps,
	                            int cableMohm, Collection<Demand> machines, List<Bank> banks) {
		long stored = 0;
		for (Bank b : banks) stored += Math.max(0, b.canGiveMilliamps);
		int pool = (int) Math.min(Integer.MAX_VALUE, Math.max(0, ownMilliamps) + stored);
		var delivered = solve(sourceMillivolts, pool, cableMaxMilliamps, cableMohm, machines);
		int used = delivered.stream().mapToInt(d -> d.supply.milliamps()).sum();
		int own = Math.min(used, Math.max(0, ownMilliamps));
		int need = used - own;
		Map<Long, Integer> discharges = new LinkedHashMap<>();
		List<Bank> sorted = banks.stream().sorted(Comparator.comparingLong(Bank::stableKey)).toList();
		if (need > 0) {
			// Split proportionally to what each bank can give, then a second stable pass hands the
			// rounded-down remainder to banks with headroom left.
			int left = need;
			for (Bank b : sorted) {
				// For example, with need 100 and banks able to give 30 and 70, the banks are asked
				// for 30 and 70. Max(1, stored) guards against dividing by zero.
				int share = (int) Math.min((long) b.canGiveMilliamps, (long) need * Math.max(0, b.canGiveMilliamps) / Math.max(1L, stored));
				discharges.put(b.stableKey, share);
				left -= share;
			}
			for (Bank b : sorted) {
				if (left <= 0) break;
				int extra = Math.min(b.canGiveMilliamps - discharges.get(b.stableKey), left);
				discharges.merge(b.stableKey, extra, Integer::sum);
				left -= extra;
			}
		}
		List<Delivery> charges = List.of();
		// Banks are charged only from the source's own current left over within the cable limit,
		// and only when no bank is discharging.
		int surplus = Math.min(Math.max(0, ownMilliamps), cableMaxMilliamps) - used;
		if (need == 0 && surplus > 0 && !sorted.isEmpty()) {
			List<Demand> bankLoads = sorted.stream().map(Bank::charge).toList();
			charges = solve(sourceMillivolts, surplus, surplus, cableMohm, bankLoads);
		}
		return new Pooled(delivered, discharges, charges, own);
	}

	/** The source with the lowest stable key owns the network; `Long.MIN_VALUE` when there is none. */
	public static long owningSource(Collection<Long> stableSourceKeys) {
		return stableSourceKeys.stream().mapToLong(Long::longValue).min().orElse(Long.MIN_VALUE);
	}

	private static List<Delivery> off(Collection<Demand> demands) {
		return demands.stream().sorted(Comparator.comparingLong(Demand::stableKey))
			.map(d -> new Delivery(d.stableKey, ElectricSupply.OFF)).toList();
	}
	private static long saturatedAdd(long a, long b) { return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b; }

	private CircuitSolver() {}
}
