package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.List;

/**
 * Per-tier zip line stats. {@link #topSpeed()} caps speed and rises with the
 * tier; {@link #span()} grows with the tier; {@link #friction()} falls with the
 * tier and decides how shallow a slope still carries the trolley.
 */
public record ZipTier(Tier tier, double topSpeed, int span, double friction) implements TierSpec {

    public static final TierTable<ZipTier> TABLE = TierTable.of(ZipTier::compute);

    /**
     * Tier number 1 maps to n = 0. Tier 3 gives speed 16, span 256 and friction 0.0075; speed
     * stops at 30 from tier 6, span at 1024 from tier 5, friction at 0.003 from tier 5.
     */
    private static ZipTier compute(Tier tier) {
        // Each tier doubles the span and halves the friction, so n must stay small enough for the
        // shifts not to overflow.
        int n = tier.number() - 1;
        return new ZipTier(
            tier,
            Math.min(30, 8 + 4 * n),
            (int) Math.min(1024L, 64L << n),
            Math.max(0.003, 0.03 / (1 << n)));
    }

    public static ZipTier of(Tier tier) {
        return TABLE.get(tier);
    }

    /** The shallowest slope, in percent, that the trolley still rides down. */
    public double minGradePercent() {
        return ZipPhysics.minGrade(friction) * 100.0;
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
            TierStat.more("zip_top_speed", topSpeed, TierStat.Unit.COUNT),
            TierStat.more("zip_span", span, TierStat.Unit.COUNT),
            TierStat.less("zip_min_grade", minGradePercent(), TierStat.Unit.COUNT));
    }

}
