/*
 * Derives each tier's tank size, speed, rope length and fill rate from one formula on the tier
 * number and lists them as display stats.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/** Per-tier stats of the balance lift: tank size, speed, rope length and fill rate. */
public record BalanceTier(Tier tier, int tankL, double speed, int rope, int fillMbps) implements TierSpec {

    public static final TierTable<BalanceTier> TABLE = TierTable.of(BalanceTier::compute);

    private static BalanceTier compute(Tier tier) {
        // Tier 2 is the baseline: n = 0 gives a 400 L tank, speed 3, 128 m of rope and a fill rate
        // of 40. Tier 3 gives 1000, 5, 256 and 100. Speed never drops below 1, and rope stops
        // growing at 2048, which it reaches at n = 4.
        int n = tier.number() - 2;
        double grow = Math.pow(2.5, n);
        return new BalanceTier(
                tier,
                (int) Math.round(400 * grow),
                Math.max(1, 3 + 2 * n),
                (int) Math.min(2048L, Math.round(128 * Math.pow(2, n))),
                (int) Math.round(40 * grow));
    }

    public static BalanceTier of(Tier tier) {
        return TABLE.get(tier);
    }

    public int fillTicks(double litres) {
        // Litres over the per-second rate gives seconds, times 20 ticks each, rounded up, so 400 L
        // at 40 takes 200 ticks and 401 L takes 201.
        return (int) Math.ceil(litres * 20.0 / fillMbps);
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("balance_tank", tankL, TierStat.Unit.COUNT),
                TierStat.more("balance_speed", speed, TierStat.Unit.COUNT),
                TierStat.more("balance_rope", rope, TierStat.Unit.COUNT),
                TierStat.more("balance_fill", fillMbps, TierStat.Unit.MILLIBUCKETS_PER_SECOND));
    }
}
