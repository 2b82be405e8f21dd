package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

/**
 * The body's thresholds and rates: heat and cold, hypoxia, narcosis, oxygen
 * toxicity, frostbite and acclimatisation.
 */
public final class Physiology {

    /** Core temperature in degrees. */
    public static final double CORE_C = 37.0;
    public static final double HYPOTHERMIA_I_C = 35.0;   // mild
    public static final double HYPOTHERMIA_II_C = 32.0;  // moderate
    public static final double HYPOTHERMIA_III_C = 28.0; // severe
    public static final double CHILLED_C = 36.5;
    public static final double HEAT_EXHAUSTION_C = 38.5;
    public static final double HEAT_STROKE_C = 40.0;

    /** Water below this cools the body. */
    public static final double THERMONEUTRAL_WATER_C = 33.0;

    public static final double BARE_FLOOR_C = 15.0;
    public static final double EXERTION_C = 8.0;
    /** Alveolar water vapour partial pressure. */
    public static final double WATER_VAPOUR_ATM = 0.0619;
    /** Wind-chill temperature at or below which bare skin freezes. */
    public static final double FROSTBITE_WCT_C = -28.0;

    /** Altitude where acute mountain sickness can begin. */
    public static final double AMS_ALTITUDE_M = 627;
    public static final double AMS_MARGIN_M = 135;
    public static final double AMS_DESCENT_M = 100;
    /** Acclimatisation climbs this many metres a day up to this altitude. */
    public static final double ACCLIM_FAST_M = 773;
    /** Acclimatisation lost per day once a week has been spent below it. */
    public static final double ACCLIM_LOSS_M_PER_DAY = 135;
    public static final long DAY_TICKS = 24000;
    public static final long WEEK_TICKS = 7 * DAY_TICKS;

    // --- Hypoxia -------------------------------------------------------------
    /** Felt ppO₂ thresholds of the mild, moderate and severe hypoxia stages. */
    public static final double HYPOXIA_MILD = 0.16;
    public static final double HYPOXIA_MODERATE = 0.133;
    public static final double HYPOXIA_SEVERE = 0.09;
    /** Equivalent narcotic depths at which each narcosis stage begins. */
    public static final double[] NARCOSIS_END_M = {30, 50, 70, 90};
    /** Below this ppO₂ no CNS oxygen toxicity accrues. */
    public static final double CNS_MIN_PPO2 = 0.6;

    public static final double COOLING_RATE = 0.1;

    private Physiology() {
    }

    /**
     * Wind chill: air feels colder the harder the wind blows. Identity at calm
     * and above 10°C, and never warmer than the air.
     */
    public static double windChillC(double airC, double windKmh) {
        // Below 4.8 km/h or above 10° the formula does not apply and the air temperature is
        // returned unchanged.
        if (airC > 10 || windKmh < 4.8) return airC;
        double v = Math.pow(windKmh, 0.16);
        // The min keeps the result from coming out warmer than the air at low wind speeds.
        return Math.min(airC, 13.12 + 0.6215 * airC - 11.37 * v + 0.3965 * airC * v);
    }

    /** Stull's empirical wet-bulb approximation (rh in percent). */
    public static double wetBulbStullC(double t, double rhPct) {
        return t * Math.atan(0.151977 * Math.sqrt(rhPct + 8.313659))
                + Math.atan(t + rhPct)
                - Math.atan(rhPct - 1.676331)
                + 0.00391838 * Math.pow(rhPct, 1.5) * Math.atan(0.023101 * rhPct)
                - 4.686035;
    }

    /** Saturation vapour pressure (kPa) at t°C. */
    public static double saturationKpa(double t) {
        return 0.61121 * Math.exp((18.678 - t / 234.5) * (t / (257.14 + t)));
    }

    /**
     * The wet bulb by the psychrometric equation e(Tw) = e(T) − γ(T−Tw),
     * solved by bisection below the dry bulb. Pressure enters through γ.
     */
    public static double wetBulbC(double t, double rhPct, double pressureAtm) {
        // Clamped to 1–100 % so vapour pressure stays positive.
        double rh = Math.clamp(rhPct, 1, 100) / 100;
        double ea = rh * saturationKpa(t);
        // Psychrometric constant, proportional to pressure.
        double gamma = 0.000665 * Physics.atmToKpa(Math.max(0.05, pressureAtm));
        // The lower bound is at most −60°, so the bracket always holds the root; 50 halvings
        // narrow it to well below a millidegree.
        double lo = Math.min(t, -60), hi = t;
        for (int i = 0; i < 50; i++) {
            double mid = (lo + hi) / 2;
            // f rises with mid and crosses zero at Tw: lower hi where f>0, raise lo otherwise.
            if (saturationKpa(mid) - gamma * (t - mid) - ea > 0) hi = mid; else lo = mid;
        }
        return (lo + hi) / 2;
    }

    /** How hard the body is working, for the wet-bulb limit. */
    public enum Activity {REST, WALK, HARD}

    /** The survivable wet bulb for this activity, raised by up to 4° with heat acclimatisation. */
    public static double wetBulbLimitC(Activity activity, double heatAcclim) {
        double base = switch (activity) {
            case REST -> 31;
            case WALK -> 27.5;
            case HARD -> 25;
        };
        // Acclimatisation is clamped to 0–1, so the limit rises by at most 4°, e.g. WALK fully
        // acclimatised gives 31.5.
        return base + 4 * Math.clamp(heatAcclim, 0, 1);
    }

    /**
     * Water's effect on the core per second: water below the thermoneutral
     * point cools, slowed by {@code insulation} (at least 1); water above the
     * core temperature warms a colder core.
     */
    public static double waterRate(double waterC, double coreC, double insulation) {
        double ins = Math.max(1, insulation);
        if (waterC < THERMONEUTRAL_WATER_C)
            return -0.15 * (THERMONEUTRAL_WATER_C - waterC) / THERMONEUTRAL_WATER_C / ins;
        // Water between 33° and the core temperature, or a core already at least as warm as the
        // water, has no effect.
        if (waterC > CORE_C && coreC < waterC)
            return 0.15 * (waterC - THERMONEUTRAL_WATER_C) / THERMONEUTRAL_WATER_C;
        return 0;
    }

    /** Cooling from air felt colder than the floor. */
    public static double coldAirRate(double feltC, double floorC) {
        return feltC < floorC ? -0.002 * (floorC - feltC) : 0;
    }

    /** Heating from a wet bulb past the limit. */
    public static double heatRate(double wetBulbC, double limitC) {
        return wetBulbC > limitC ? 0.02 * (wetBulbC - limitC) : 0;
    }

    public static double rewarmRate(double feltC, double floorC, double warmth) {
        // The ambient part is held to 0.05–0.15, and warmth adds up to 0.25 more.
        return Math.clamp(0.05 + 0.01 * (feltC - floorC), 0.05, 0.15)
                + 0.25 * Math.clamp(warmth, 0, 1);
    }

    // --- CNS oxygen toxicity -------------------------------------------------

    /** ppO₂ breakpoints and their single-dive limits in minutes. */
    private static final double[] CNS_PPO2 = {0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6};
    private static final double[] CNS_LIMIT_MIN = {720, 570, 450, 360, 300, 240, 210, 180, 150, 120, 45};

    /** The single-dive CNS exposure limit at this ppO₂, minutes (infinite below 0.6). */
    public static double cnsLimitMinutes(double ppO2) {
        if (ppO2 < CNS_MIN_PPO2) return Double.POSITIVE_INFINITY;
        // At or above 1.6 the table's end (45 min) applies, with no extrapolation.
        if (ppO2 >= CNS_PPO2[CNS_PPO2.length - 1]) return CNS_LIMIT_MIN[CNS_PPO2.length - 1];
        for (int i = 1; i < CNS_PPO2.length; i++) {
            if (ppO2 <= CNS_PPO2[i]) {
                double f = (ppO2 - CNS_PPO2[i - 1]) / (CNS_PPO2[i] - CNS_PPO2[i - 1]);
                return CNS_LIMIT_MIN[i - 1] + f * (CNS_LIMIT_MIN[i] - CNS_LIMIT_MIN[i - 1]);
            }
        }
        return CNS_LIMIT_MIN[CNS_LIMIT_MIN.length - 1];
    }

    /**
     * CNS % gained over {@code bodySeconds} at this ppO₂, against the
     * interpolated exposure limit. Nothing accrues below 0.6; past 1.6 a
     * quarter percent per second.
     */
    public static double cnsGain(double ppO2, double bodySeconds) {
        if (ppO2 < CNS_MIN_PPO2) return 0;
        // Past 1.6 the rate is a flat 0.25 % per body second, instead of 100/(45·60) ≈ 0.037.
        if (ppO2 > CNS_PPO2[CNS_PPO2.length - 1]) return bodySeconds / 4;
        double limitSec = cnsLimitMinutes(ppO2) * 60;
        return 100 * bodySeconds / limitSec;
    }

    /** Decay of the CNS dose with a 90-minute half-life. */
    public static double cnsDecay(double cnsPct, double bodySeconds) {
        // 5400 s is 90 minutes, so 40 % decays to 20 % after 90 body minutes.
        return cnsPct * Math.pow(0.5, bodySeconds / 5400.0);
    }

    /** ppO₂ of the breathing air at this altitude. */
    public static double airPpO2(double altitudeM) {
        return Physics.ppO2Atm(Physics.airPressureAtm(altitudeM));
    }

    /** Felt ppO₂: the actual ppO₂ scaled against the air the body is acclimatised to. */
    public static double feltPpO2(double ppO2, double acclimM) {
        // The reference is capped at HYPOXIA_MILD, so acclimatisation only ever raises the felt
        // ppO₂, never lowers it; with no acclimatisation felt equals actual whenever sea-level air
        // reaches 0.16.
        double own = Math.min(HYPOXIA_MILD, airPpO2(Math.max(0, acclimM)));
        return ppO2 * HYPOXIA_MILD / own;
    }

    /** 0 clear · 1 mild · 2 moderate · 3 severe — the hypoxia stages as ints. */
    public static int hypoxiaStage(double feltPpO2) {
        // A hair under 0.16 so a felt value equal to HYPOXIA_MILD up to rounding still counts as
        // clear.
        if (feltPpO2 >= 0.159999999) return 0; // just under HYPOXIA_MILD
        if (feltPpO2 >= HYPOXIA_MODERATE) return 1;
        if (feltPpO2 >= HYPOXIA_SEVERE) return 2;
        return 3;
    }

    /**
     * The highest altitude free of hypoxia: the acclimatised altitude, or where
     * air's ppO₂ falls to HYPOXIA_MILD, whichever is higher.
     */
    public static double hypoxiaCeilingM(double acclimM) {
        // HYPOXIA_MILD / 0.2095, the oxygen fraction of air
        return Math.max(Math.max(0, acclimM), Physics.altitudeForPressureM(0.7637231503579953));
    }

    // --- Time of useful consciousness against ppO₂ ---------------------------
    private static final double[] TUC_PPO2 = {0.039, 0.049, 0.062, 0.068, 0.078, 0.088, 0.105};
    private static final double[] TUC_S = {17.5, 45, 90, 165, 240, 600, 1500};

    /** Seconds of useful consciousness at this ppO₂, clamped to the table's ends. */
    public static double usefulConsciousnessS(double ppO2) {
        // Beyond the table's ends the result is clamped: 17.5 s at the thin end, 1500 s at the
        // rich end.
        if (ppO2 <= TUC_PPO2[0]) return TUC_S[0];
        if (ppO2 >= TUC_PPO2[TUC_PPO2.length - 1]) return TUC_S[TUC_S.length - 1];
        for (int i = 1; i < TUC_PPO2.length; i++) {
            if (ppO2 <= TUC_PPO2[i]) {
                double f = (ppO2 - TUC_PPO2[i - 1]) / (TUC_PPO2[i] - TUC_PPO2[i - 1]);
                // log-linear: TUC is exponential in ppO₂.
                return Math.exp(Math.log(TUC_S[i - 1]) + f * (Math.log(TUC_S[i]) - Math.log(TUC_S[i - 1])));
            }
        }
        return TUC_S[TUC_S.length - 1];
    }

    // --- Narcosis ------------------------------------------------------------

    /** Equivalent narcotic depth in metres: the non-helium share of the ambient pressure past one atmosphere. */
    public static double narcoticDepthM(double ambientAtm, double helium) {
        // 10.06 m per atmosphere, e.g. 4 atm with 50 % helium gives (2 − 1)·10.06 ≈ 10 m.
        return Math.max(0, (ambientAtm * (1 - Math.clamp(helium, 0, 1)) - 1) * Physics.SEA_WATER_M_PER_ATM);
    }

    /** How many narcosis stages this equivalent narcotic depth has reached. */
    public static int narcosisStage(double endM) {
        int stage = 0;
        for (double limit : NARCOSIS_END_M) {
            // The limits are ascending, so counting passed limits gives the stage, 0–4.
            if (endM >= limit) stage++;
        }
        return stage;
    }

    // --- Frostbite -----------------------------------------------------------
    private static final double[] FREEZE_WCT = {-70, -55, -48, -40, -28};
    private static final double[] FREEZE_REAL_MIN = {0.5, 2, 5, 10, 30};

    /** Minutes until bare skin freezes at this wind-chill temperature (infinite above the frostbite floor). */
    public static double skinFreezeRealMinutes(double wctC) {
        // At −28° exactly the table gives 30 min; anything warmer never freezes.
        if (wctC > FROSTBITE_WCT_C) return Double.POSITIVE_INFINITY;
        if (wctC <= FREEZE_WCT[0]) return FREEZE_REAL_MIN[0];
        for (int i = 1; i < FREEZE_WCT.length; i++) {
            if (wctC <= FREEZE_WCT[i]) {
                double f = (wctC - FREEZE_WCT[i - 1]) / (FREEZE_WCT[i] - FREEZE_WCT[i - 1]);
                return FREEZE_REAL_MIN[i - 1] + f * (FREEZE_REAL_MIN[i] - FREEZE_REAL_MIN[i - 1]);
            }
        }
        return FREEZE_REAL_MIN[FREEZE_REAL_MIN.length - 1];
    }

    // --- Acclimatisation -----------------------------------------------------

    /**
     * Altitude acclimatisation after {@code ticks}: quickly up to
     * {@link #ACCLIM_FAST_M}, then {@code perDayM} a day, never past the
     * current altitude. Lost at {@link #ACCLIM_LOSS_M_PER_DAY} once a week has
     * been spent below it.
     */
    public static double acclimatise(double acclimM, double altitudeM, long ticks, double perDayM, long belowTicks) {
        double a = Math.max(0, acclimM);
        double h = Math.max(0, altitudeM);
        double days = ticks / (double) DAY_TICKS;
        if (h > a) {
            if (a < ACCLIM_FAST_M) {
                double fast = a + ACCLIM_FAST_M * days;
                // This applies only when a step crosses 773 m and the altitude is above it; the
                // overshoot is converted back to days and continues at perDayM.
                if (fast > ACCLIM_FAST_M && h > ACCLIM_FAST_M) {
                    // The part of the step past the fast range continues at the slow rate.
                    double left = (fast - ACCLIM_FAST_M) / ACCLIM_FAST_M;
                    return Math.min(h, ACCLIM_FAST_M + perDayM * left);
                }
                return Math.min(h, fast);
            }
            return Math.min(h, a + perDayM * days);
        }
        // Loss starts only after a full week below, and never drops below the current altitude.
        if (h < a && belowTicks >= WEEK_TICKS) {
            return Math.max(h, a - ACCLIM_LOSS_M_PER_DAY * days);
        }
        return a;
    }

    /** Heat acclimatisation (0..1): gained a fifth a day while exposed, lost as fast after a week away. */
    public static double heatAcclimatise(double acclim, boolean exposed, long ticks, long awayTicks) {
        double days = ticks / (double) DAY_TICKS;
        // 0.2 a day, so full acclimatisation takes 5 days of exposure.
        if (exposed) return Math.min(1, acclim + 0.2 * days);
        if (awayTicks >= WEEK_TICKS) return Math.max(0, acclim - 0.2 * days);
        return acclim;
    }

}
