package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One {@link OreMachine} at one {@link Tier}.
 *
 * <p>Pace and power draw scale separately per tier step; the energy cost of one item is derived
 * from the two. Values are stored as integers in thousandths, rounded once when the table is built.
 */
public record OreMachineTier(OreMachine machine, Tier tier, long milliwatts, long millijoulesPerItem)
        implements TierSpec {
    /**
     * Filled once for every family in the static block below, so of() and table() always find an
     * entry.
     */
    private static final Map<OreMachine, TierTable<OreMachineTier>> TABLES =
            new EnumMap<>(OreMachine.class);

    static {
        for (OreMachine machine : OreMachine.values()) {
            TABLES.put(machine, TierTable.of(tier -> compute(machine, tier)));
        }
    }

    public static TierTable<OreMachineTier> table(OreMachine machine) {
        return TABLES.get(machine);
    }

    public static OreMachineTier of(OreMachine machine, Tier tier) {
        return TABLES.get(machine).get(tier);
    }

    private static OreMachineTier compute(OreMachine machine, Tier tier) {
        // Steps count from the family's first tier; at that tier pace and watts equal the family's
        // base values.
        int steps = tier.number() - machine.first().number();
        // Example: 12 items a minute at the first tier gives 18 one step up and 27 two steps up.
        double pace = machine.perMinuteAtFirst() * Math.pow(1.5, steps);
        double watts = machine.wattsAtFirst() * Math.pow(1.4, steps);

        // derived, not chosen: watts * 60 = pace * energy-per-item
        double joulesPerItem = watts * 60 / pace;
        return new OreMachineTier(machine, tier,
                Math.round(watts * 1000), Math.round(joulesPerItem * 1000));
    }

    public double watts() {
        return milliwatts / 1000.0;
    }

    public double joulesPerItem() {
        return millijoulesPerItem / 1000.0;
    }

    public double itemsPerMinute() {
        // Rebuilt from the rounded stored values, so it can differ slightly from the computed
        // pace.
        return milliwatts * 60.0 / millijoulesPerItem;
    }

    /** How long one item's worth of energy takes to deliver. */
    public double secondsPerItem() {
        return millijoulesPerItem / (double) milliwatts;
    }

    /** Energy drawn per tick, at least 1 mJ. */
    public long millijoulesPerTick() {
        // Twenty ticks a second; below 20 mW integer division gives 0, so this is raised to 1 mJ.
        return Math.max(1, milliwatts / 20);
    }

    /** Two seconds of draw. */
    public long capacityMillijoules() {
        return milliwatts * 2;
    }

    @Override
    public List<TierStat> stats() {
        return List.of(
                TierStat.more("pace", itemsPerMinute(), TierStat.Unit.ITEMS_PER_MINUTE),
                TierStat.less("energy_per_item", joulesPerItem(), TierStat.Unit.JOULES),
                TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                TierStat.less("item_time", secondsPerItem(), TierStat.Unit.SECONDS),
                TierStat.more("yield", machine.yield(), TierStat.Unit.COUNT)
        );
    }
}
