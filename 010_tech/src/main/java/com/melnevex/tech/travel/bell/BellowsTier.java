package com.melnevex.tech.travel.bell;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * One tier of bellows pump: the highest pressure it pumps against and the size of its stroke.
 * Pressure grows by 4.5 atm a tier (never below 2 atm); the stroke doubles with each tier.
 */
public record BellowsTier(Tier tier, double maxAtm, double strokeL) implements TierSpec {

    public static final TierTable<BellowsTier> TABLE = TierTable.of(BellowsTier::compute);

    private static BellowsTier compute(Tier tier) {
        // Tier 2 is the base rung: rung 0 gives 6.5 atm and a 40 L stroke; tier 3 gives 11 atm and
        // 80 L.
        int rung = tier.number() - 2;
        // The 2 atm floor only matters for rungs at or below -1, where 6.5 - 4.5 = 2 atm.
        return new BellowsTier(tier, Math.max(2.0, 6.5 + 4.5 * rung), 40.0 * Math.pow(2.0, rung));
    }

    public static BellowsTier of(Tier tier) {
        return TABLE.get(tier);
    }

    /** Deepest water the pump works at, in metres (about 10.33 m of water per atm). */
    public double depthM() {
        // Only pressure above the 1 atm at the surface counts toward depth: 6.5 atm gives 5.5 *
        // 10.33, about 56.8 m.
        return (maxAtm - 1.0) * 10.33;
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("bellows_depth", depthM(), TierStat.Unit.COUNT),
                TierStat.more("bellows_pressure", maxAtm, TierStat.Unit.COUNT),
                TierStat.more("bellows_stroke", strokeL, TierStat.Unit.COUNT));
    }
}
