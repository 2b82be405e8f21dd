package com.melnevex.tech.machine.furnace;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * One electric furnace tier. The tier number scales how many items cook at
 * once (one lane per tier), how quickly each one smelts (about 12% faster per
 * tier, never under 20 ticks) and how much power each lane draws (about 18%
 * more per tier). Tier 1 smelts one item in 8 seconds at 40 W.
 */
public record FurnaceTier(Tier tier, int lanes, int ticksPerItem, long milliwattsPerLane) implements TierSpec {

	/** Every tier's figures, for the furnace's tier family. */
	public static final TierTable<FurnaceTier> TABLE = TierTable.of(FurnaceTier::of);

	public static final int MAX_TIER = 10;

	public static FurnaceTier of(int tier) {
		// Out-of-range tiers are clamped to 1..10 instead of rejected. Lanes always equal the
		// clamped tier.
		int n = Math.clamp(tier, 1, MAX_TIER);
		// Tier 10 gives 160 × 0.88^9 ≈ 51 ticks, so the 20-tick floor is never reached inside the
		// clamp.
		int ticks = (int) Math.round(160.0 * Math.pow(0.88, n - 1));
		long mw = Math.round(40000.0 * Math.pow(1.18, n - 1));
		return new FurnaceTier(Tier.clamp(n), n, Math.max(20, ticks), mw);
	}

	public static FurnaceTier of(Tier tier) {
		return of(tier.number());
	}

	@Override
	public List<TierStat> stats() {
		return List.of(
				TierStat.more("pace", itemsPerMinute(), TierStat.Unit.ITEMS_PER_MINUTE),
				TierStat.less("energy_per_item", joulesPerItem(), TierStat.Unit.JOULES),
				TierStat.neutral("draw", milliwattsPerLane * lanes / 1000.0, TierStat.Unit.WATTS));
	}

	/** Energy one lane spends on a single item, in joules. */
	public double joulesPerItem() {
		// Tier 1: 40 W × 160 / 20 s = 320 J per item.
		return milliwattsPerLane / 1000.0 * ticksPerItem / 20.0;
	}

	/** Items finished per minute with every lane busy. */
	public double itemsPerMinute() {
		// 1200 ticks per minute. Tier 1: 1200 / 160 = 7.5 items.
		return lanes * 1200.0 / ticksPerItem;
	}

	/** Buffer size: two seconds of full draw, in millijoules. */
	public long capacityMillijoules() {
		// Tier 1: 40000 mW × 1 lane × 2 s = 80000 mJ (80 J).
		return milliwattsPerLane * lanes * 2L;
	}
}
