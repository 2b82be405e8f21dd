package com.melnevex.tech.pressure;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierTable;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A single machine at a single tier, derived from the machine's first-tier values.
 *
 * <ul>
 *   <li><b>draw</b> = {@code wattsAtFirst * 1.4^n}.</li>
 *   <li><b>gas_efficiency</b> = {@code efficiencyAtFirst * (15/14)^n}, capped at
 *       {@link #MAX_EFFICIENCY}; {@link #joulesPerDiveTank()} is derived from it.</li>
 *   <li><b>gas_flow</b> = {@code flowAtFirst * 1.5^n}.</li>
 *   <li><b>outlet</b> is 200 / 250 / 300 atm by tier.</li>
 *   <li><b>column / helium recovery</b> grow with the same gain as efficiency,
 *       capped at 50 % and 20 %.</li>
 * </ul>
 */
public record GasMachineTier(
        GasMachine machine,
        Tier tier,
        long milliwatts,
        double efficiency,
        double flowLps,
        double outletAtm,
        double columnEff,
        double heliumEff)
        implements TierSpec {

    /** Separation column efficiency at the machine's first tier. */
    public static final double COLUMN_AT_FIRST = 0.15;

    /** Helium recovery efficiency at the machine's first tier. */
    public static final double HELIUM_AT_FIRST = 0.03;

    /** Even the last tier has a real energy cost. */
    public static final double MAX_EFFICIENCY = 0.85;

    private static final Map<GasMachine, TierTable<GasMachineTier>> TABLES = new EnumMap<>(GasMachine.class);

    static {
        for (GasMachine machine : GasMachine.values()) {
            TABLES.put(machine, TierTable.of(tier -> compute(machine, tier)));
        }
    }

    public static TierTable<GasMachineTier> table(GasMachine machine) {
        return TABLES.get(machine);
    }

    public static GasMachineTier of(GasMachine machine, Tier tier) {
        return TABLES.get(machine).get(tier);
    }

    private static GasMachineTier compute(GasMachine machine, Tier tier) {
        // Steps count from the machine's own first tier, so tiers below it give negative steps and
        // smaller values.
        int steps = tier.number() - machine.first().number();
        // 1.0714285714285714 is 15/14; for example two steps above the first tier gives about
        // 1.148.
        double gain = Math.pow(1.0714285714285714, steps);
        double watts = machine.wattsAtFirst() * Math.pow(1.4, steps);
        double eff = Math.min(MAX_EFFICIENCY, machine.efficiencyAtFirst() * gain);
        double flow = machine.flowAtFirst() * Math.pow(1.5, steps);
        // Tiers up to 2 give 200 atm, tier 3 gives 250, and higher tiers 300.
        double outlet = tier.number() <= 2 ? 200.0 : tier.number() == 3 ? 250.0 : 300.0;
        double column = Math.min(0.5, COLUMN_AT_FIRST * gain);
        double helium = Math.min(0.2, HELIUM_AT_FIRST * gain);
        // Draw is stored as whole milliwatts, so it rounds; 10.5 W becomes 10500.
        return new GasMachineTier(
                machine, tier, Math.round(watts * 1000), eff, flow, outlet, column, helium);
    }

    public double watts() {
        return milliwatts / 1000.0;
    }

    public double joulesPerTick() {
        // One tick is a twentieth of a second, so 1000 mW is 0.05 J per tick.
        return milliwatts / 20_000.0;
    }

    public long capacityMillijoules() {
        // Buffer capacity is two seconds of draw; in millijoules that equals twice the milliwatts.
        return milliwatts * 2L;
    }

    /** Game joules to fill a 12 L dive tank from empty to 200 atm at this tier. */
    public double joulesPerDiveTank() {
        return GasWork.gameJ(GasWork.fillRealJ(12.0, 0.0, 200.0, 1.0), efficiency);
    }

    /** Joules for one ideal litre of oxygen, split and filled, at this tier. */
    public double joulesPerOxygenLitre() {
        // The split cost is per litre of air, so dividing by the 0.2095 oxygen fraction charges it
        // per litre of oxygen.
        double split = GasWork.gameJ(GasWork.splitAirRealJPerL(0.2095), columnEff) / 0.2095;
        // Filling one litre to 200 atm takes 200 surface litres, so the fill cost is divided by
        // 200.
        return split + GasWork.gameJ(GasWork.fillRealJ(1.0, 0.0, 200.0, 1.0) / 200.0, efficiency);
    }

    /** Joules for one ideal litre of helium, recovered and filled, at this tier. */
    public double joulesPerHeliumLitre() {
        return GasWork.gameJ(GasWork.extractRealJPerL(GasWork.AIR_HELIUM), heliumEff)
                + GasWork.gameJ(GasWork.fillRealJ(1.0, 0.0, 200.0, 1.0) / 200.0, efficiency);
    }

    @Override
    public List<TierStat> stats() {
        return switch (machine) {
            case COMPRESSOR -> List.of(
                    TierStat.less("dive_tank_energy", joulesPerDiveTank(), TierStat.Unit.JOULES),
                    TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                    TierStat.more("outlet_atm", outletAtm, TierStat.Unit.COUNT),
                    TierStat.more("gas_efficiency", Math.round(efficiency * 100.0), TierStat.Unit.COUNT));
            case AIR_SEPARATOR -> List.of(
                    TierStat.less("oxygen_litre_energy", joulesPerOxygenLitre(), TierStat.Unit.JOULES),
                    TierStat.less("helium_litre_energy", joulesPerHeliumLitre(), TierStat.Unit.JOULES),
                    TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                    TierStat.more("outlet_atm", outletAtm, TierStat.Unit.COUNT));
            case GAS_BLENDER -> List.of(
                    TierStat.more("gas_flow", flowLps, TierStat.Unit.COUNT),
                    TierStat.neutral("draw", watts(), TierStat.Unit.WATTS),
                    TierStat.more("outlet_atm", outletAtm, TierStat.Unit.COUNT),
                    TierStat.more("gas_efficiency", Math.round(efficiency * 100.0), TierStat.Unit.COUNT));
        };
    }
}
