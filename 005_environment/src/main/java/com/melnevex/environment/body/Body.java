/*
 * Advances and stores a player's environmental body state, one call to step at a time. Each step
 * reads Inputs and Mode and updates, in order: altitude acclimatisation and hypoxia, mountain
 * sickness, narcosis, CNS oxygen load, decompression tissues and bubble load, core temperature,
 * heat acclimatisation, and frost. It then packs the results into an Assessment with graded
 * findings and a hunger multiplier. That Assessment is kept in last, and the next step reads it
 * again when the player is not breathing. save and load map the lasting fields to CompoundTag keys
 * with defaults, and afterDeath clears the injuries but keeps acclimatisation.
 */
package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.resist.ResistMath;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;

/**
 * The player's body state, advanced by {@link #step} and persisted through {@link #MAP_CODEC}.
 */
public final class Body {

    /**
     * Thermal-protection strength passed to ResistMath.blocks in step. When it blocks, the core is
     * held at or above HYPOTHERMIA_I_C.
     */
    public static final double HYPOTHERMIA_STRENGTH = 50;

    /**
     * When thermal protection blocks at this strength, frost is capped at 0.99, so full frost and
     * its stage 1 are never reached.
     */
    public static final double FROSTBITE_STRENGTH = 80;

    /** Seconds of full frost before frostbite sets in. */
    public static final double FROSTBITE_AFTER_S = 30.0;

    /** Bubble-load thresholds; each one passed raises the decompression stage by one. */
    public static final double[] BENDS_LOAD = {1.0, 3.0, 6.0, 10.0};

    // State.----------------------------------------------------
    double coreC = Physiology.CORE_C;
    /**
     * acclimM is the acclimatised altitude in metres. belowTicks counts game ticks spent more than
     * a metre below it and resets to 0 as soon as the player is not below.
     */
    double acclimM;
    long belowTicks;
    double heatAcclim;
    /**
     * Starts at WEEK_TICKS so a new body counts as long away from heat. step caps it at
     * Long.MAX_VALUE / 2 so adding ticks cannot overflow.
     */
    long heatAwayTicks = Physiology.WEEK_TICKS;
    /**
     * frost is a 0..1 fraction toward full frost. frostFullS counts seconds at full frost, capped
     * at 600 or at 29 when bite is blocked. frostbiteHearts ranges from 0 to 3.
     */
    double frost;
    double frostFullS;
    double frostbiteHearts;
    /**
     * amsTicks counts exposure toward onset, ams marks active sickness, and amsPeakM is the
     * highest oxygen altitude reached since onset.
     */
    long amsTicks;
    boolean ams;
    double amsPeakM;
    final Tissues tissues = new Tissues();
    /**
     * Stays false until the first step equilibrates the tissues. It is persisted so that a loaded
     * body keeps its saved tissue loads.
     */
    boolean tissuesSet;
    double bubbleLoad;
    int residualStage;
    long residualTicks;
    /**
     * Capped at 300 and snapped to 0 below 0.05.
     */
    double cnsPct;
    /**
     * narcosisM is the lagged narcotic depth. tucS counts seconds spent at hypoxia stage 3 or
     * worse.
     */
    double narcosisM;
    double tucS;
    /**
     * Null until the first step and again after death. While it is null and the player is not
     * breathing, oxygen altitude falls back to in.altitudeM().
     */
    Assessment last;

    double lastX;
    double lastZ;
    boolean hasPos;

    long lastExertTick = Long.MIN_VALUE / 2;

    double exertion;

    int frostHold;

    public double coreC() {
        return coreC;
    }

    public double acclimatisedM() {
        return acclimM;
    }

    public double heatAcclimatisation() {
        return heatAcclim;
    }

    public double cnsPct() {
        return cnsPct;
    }

    public double bubbleLoad() {
        return bubbleLoad;
    }

    public Tissues tissues() {
        return tissues;
    }

    public double frost() {
        return frost;
    }

    public Assessment last() {
        return last;
    }

    /**
     * Advances the body by {@code seconds} and returns the new assessment.
     *
     * @param seconds elapsed game seconds
     */
    public Assessment step(Inputs in, Mode mode, double seconds) {
        // Body processes run on the mode's body clock; tick counters stay on the game clock.
        final long ticks = Math.round(seconds * 20);
        // Example: seconds 0.05 gives 1 game tick, and with bodyClock 2 it gives 0.1 body seconds.
        final double bodyS = seconds * mode.bodyClock();
        final double bodyMin = bodyS / 60.0;
        // The widening lowers floorC by its full value, raises the wet-bulb limit by a quarter of
        // it, and raises skin temperature by half of it.
        final double widen = ResistMath.widenDegrees(in.thermal());

        final boolean breathing = in.breathing();
        // Not breathing gives ppO2 0, which sends CNS load down its decay branch.
        final double ppO2 = breathing ? in.oxygen() * in.ambientAtm() : 0;

        if (!tissuesSet) {
            // Starts the tissues at ambient pressure when breathing, otherwise at surface
            // pressure, so the first step does not see a false pressure jump.
            tissues.equilibrate(breathing ? in.ambientAtm() : in.surfaceAtm());
            tissuesSet = true;
        }

        // Altitude.------------------------------------------------------------

        // The altitude whose air gives the oxygen partial pressure being breathed now.
        final double oxygenAltitude = breathing
                ? Math.max(0, Physics.altitudeForPressureM(Math.max(1e-6, ppO2) / Physics.O2_FRACTION))
                : (last != null ? last.oxygenAltitudeM() : Math.max(0, in.altitudeM()));

        // Time spent below the acclimatised altitude, with a metre of margin.
        belowTicks = oxygenAltitude < acclimM - 1 ? belowTicks + ticks : 0;
        // belowTicks is updated first, so acclimatise sees the current run of time spent below.
        acclimM = Physiology.acclimatise(acclimM, oxygenAltitude, ticks,
                mode.acclimMPerDay(), belowTicks);

        // When not breathing, felt is set to HYPOXIA_MILD and the stage is 0, so no hypoxia
        // finding appears and the consciousness timer unwinds.
        final double felt = breathing ? Physiology.feltPpO2(ppO2, acclimM) : Physiology.HYPOXIA_MILD;
        final int hypoxiaStage = breathing ? Physiology.hypoxiaStage(felt) : 0;

        // Example: with a 30 s limit, blackout comes after 30 s at stage 3. Leaving stage 3 drains
        // tucS at 4 s per second, so 30 s clears in 7.5 s.
        boolean blackout = false;
        if (hypoxiaStage >= 3) {
            tucS += seconds;
            // Time of useful consciousness.
            blackout = tucS >= Physiology.usefulConsciousnessS(ppO2) * mode.tucFactor();
        } else {
            // Recovers four times faster than it builds.
            tucS = Math.max(0, tucS - 4 * seconds);
        }

        // Each 0.1 that felt falls below HYPOXIA_MILD adds 1.0 to the severity.
        final var hypoxia = hypoxiaStage > 0
                ? Assessment.Finding.of(hypoxiaStage, (Physiology.HYPOXIA_MILD - felt) / 0.1)
                : Assessment.Finding.NONE;

        // Acute mountain sickness: sets in after a spell well above the acclimatised altitude and
        // clears once the risk is gone or the player has descended from the peak.
        final boolean amsRisk = breathing
                && oxygenAltitude >= Physiology.AMS_ALTITUDE_M
                && oxygenAltitude - acclimM > Physiology.AMS_MARGIN_M;
        // Once sick, the player stays sick only while the risk holds and they are within
        // AMS_DESCENT_M of the peak. Descending that far clears the sickness and resets amsTicks.
        boolean worsening = false;
        if (ams) {
            amsPeakM = Math.max(amsPeakM, oxygenAltitude);
            worsening = amsRisk && oxygenAltitude > amsPeakM - Physiology.AMS_DESCENT_M;
            if (!worsening) {
                ams = false;
                amsTicks = 0;
            }
        } else if (amsRisk) {
            amsTicks += ticks;
            if (amsTicks >= mode.amsOnsetTicks()) {
                ams = true;
                amsPeakM = oxygenAltitude;
            }
        } else {
            // Without risk, onset progress drains at twice the rate it builds.
            amsTicks = Math.max(0, amsTicks - 2 * ticks);
        }

        // Before onset, a level 0 finding shows progress. Example: amsTicks at half of
        // amsOnsetTicks gives 0.5. After onset, severity is the metres beyond the margin divided
        // by 600.
        final var mountainSickness = ams
                ? Assessment.Finding.of(1, (oxygenAltitude - acclimM - Physiology.AMS_MARGIN_M) / 600.0)
                : amsTicks > 0
                        ? Assessment.Finding.of(0, (double) amsTicks / mode.amsOnsetTicks())
                        : Assessment.Finding.NONE;

        // Nitrogen narcosis follows the narcotic depth with a five-second lag.
        final double end = Physiology.narcoticDepthM(in.ambientAtm(), breathing ? in.helium() : 0);
        // Each step closes 1 - exp(-seconds/5) of the gap. After 5 s about 63% of the gap is
        // closed, however the time is split into steps.
        narcosisM += (end - narcosisM) * (1 - Math.exp(-seconds / 5.0));
        // Snaps the leftover to zero once the narcotic depth is 0, so it does not decay forever.
        if (end == 0 && narcosisM < 0.5) {
            narcosisM = 0;
        }
        final int narcosisStage = Physiology.narcosisStage(narcosisM);
        // Severity counts from 30 m over an 80 m span. Example: 70 m gives 0.5.
        final var narcosis = narcosisStage > 0
                ? Assessment.Finding.of(narcosisStage, (narcosisM - 30.0) / 80.0)
                : Assessment.Finding.NONE;

        // CNS oxygen toxicity builds above 0.6 atm of oxygen and decays below it.
        if (ppO2 >= Physiology.CNS_MIN_PPO2) {
            cnsPct = Math.min(300.0, cnsPct + Physiology.cnsGain(ppO2, bodyS));
        } else {
            cnsPct = Physiology.cnsDecay(cnsPct, bodyS);
        }
        if (cnsPct < 0.05) {
            cnsPct = 0;
        }

        // Stages: CNS 100%+ gives 3; 80%+ or ppO2 above 1.6 gives 2; 50%+ gives 1; 10%+ or ppO2
        // 1.4+ gives warning 0; otherwise -1. Example: 20% at ppO2 1.7 gives 2.
        final int oxygenStage = cnsPct >= 100 ? 3
                : cnsPct >= 80 || ppO2 > 1.6 ? 2
                        : cnsPct >= 50 ? 1
                                : cnsPct >= 10 || ppO2 >= 1.4 ? 0 : -1;
        final var oxygenToxicity = oxygenStage >= 0
                ? Assessment.Finding.of(oxygenStage, cnsPct / 100.0)
                : Assessment.Finding.NONE;

        // Decompression.-------------------------------------------------------

        if (breathing) {
            // The nitrogen fraction is what is left after oxygen and helium, floored at 0. The
            // tissues only load and unload while breathing.
            tissues.breathe(seconds, in.ambientAtm(), Math.max(0, 1 - in.oxygen() - in.helium()), in.helium(),
                    mode.offFactor());
        }

        // over sums each tissue's excess above gfBends, and most keeps the highest value. Example:
        // with gfBends 1.0, values 1.2, 0.9 and 1.1 give over 0.3.
        double over = 0;
        double most = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < Tissues.COUNT; i++) {
            final double gf = tissues.supersaturation(i, in.ambientAtm());
            most = Math.max(most, gf);
            over += Math.max(0, gf - mode.gfBends());
        }
        if (over > 0) {
            // Example: over 0.3 for 10 s adds 3.0, which passes two BENDS_LOAD edges.
            bubbleLoad += over * seconds;
        } else {
            // Bubbles clear with a half-life, three times faster on high oxygen.
            final double tau = mode.bubbleTauS() / (breathing && ppO2 >= 0.9 ? 3 : 1);
            // The load halves every tau seconds. Example: bubbleTauS 600 becomes 200 while
            // breathing at ppO2 0.9 or more.
            bubbleLoad *= Math.pow(2, -seconds / tau);
            if (bubbleLoad < 0.01) {
                bubbleLoad = 0;
            }
        }

        // Counts the edges passed. Example: a load of 6.5 gives 3.
        int bends = 0;
        for (double edge : BENDS_LOAD) {
            if (bubbleLoad >= edge) {
                bends++;
            }
        }

        // Serious bends leave a residual stage that outlasts the bubble load; recompression
        // clears it twenty times faster.
        if (bends >= 2 && bends >= residualStage) {
            // Stage 2 or worse latches a residual stage, re-armed whenever the current stage is at
            // least the latched one. At 20 ticks per second, 72000 ticks is an hour, 24000 is 20
            // minutes and 600 is 30 s.
            residualStage = bends;
            residualTicks = mode.realistic()
                    ? (bends >= 3 ? 72000L : 24000L)
                    : 600L;
        } else if (residualTicks > 0) {
            // Recompression needs breathing at least 0.8 atm above surface pressure.
            final boolean recompressed = breathing && in.ambientAtm() >= in.surfaceAtm() + 0.8;
            residualTicks -= recompressed ? 20 * ticks : ticks;
            if (residualTicks <= 0) {
                residualTicks = 0;
                residualStage = 0;
            }
        }
        final int bendsStage = Math.max(bends, residualStage);

        final double metres = in.metresPerAtm();
        // Ceiling and debt use gfComputer, not gfBends. Debt means a ceiling above surface
        // pressure, beyond a 0.001 atm tolerance.
        final double ceilingDepth = tissues.ceilingDepthM(mode.gfComputer(), in.surfaceAtm(), metres);
        final boolean debt = tissues.ceilingAtm(mode.gfComputer()) > in.surfaceAtm() + 0.001;

        // Without bends, a level 0 finding shows the highest supersaturation relative to gfBends.
        final var decompression = bendsStage > 0
                ? Assessment.Finding.of(bendsStage, bubbleLoad / 10.0)
                : debt
                        ? Assessment.Finding.of(0, most / mode.gfBends())
                        : Assessment.Finding.NONE;

        // Temperature.---------------------------------------------------------

        final double floorC = Physiology.BARE_FLOOR_C - Math.max(0, in.floorShiftC()) - widen;

        final double chill = Physiology.windChillC(in.airC(), in.windKmh());
        // Walking adds 2, hard work adds EXERTION_C, and being wet takes off 4.
        double feltC = chill
                + switch (in.activity()) {
                    case REST -> 0;
                    case WALK -> 2;
                    case HARD -> Physiology.EXERTION_C;
                }
                - (in.wet() ? 4 : 0);
        // Nearby warmth lifts the felt temperature, up to 25 °C.
        final double warmth = Math.clamp(in.warmth(), 0, 1);
        // Example: felt 10 with warmth 0.4 becomes 20. Warmth never lifts felt past 25 and leaves
        // values of 25 or more unchanged.
        if (feltC < 25) {
            feltC = Math.min(25, feltC + 25 * warmth);
        }

        final double wetBulb = Physiology.wetBulbC(in.airC(), in.humidityPct(), in.ambientAtm());
        final double wetBulbLimit = Physiology.wetBulbLimitC(in.activity(), heatAcclim) + 0.25 * widen;
        // Immersion never counts as heat stress.
        final boolean heatStress = !in.immersed() && wetBulb > wetBulbLimit;

        double rate;
        boolean returning = false;
        if (in.immersed()) {
            rate = Physiology.waterRate(in.waterC(), coreC, in.insulation());
            // Helium in the breathing gas speeds up heat loss.
            if (rate < 0 && breathing) {
                // Only applies while losing heat. Example: helium 0.5 makes the loss 1.5 times
                // faster.
                rate *= 1 + Math.clamp(in.helium(), 0, 1);

            }
            // In water hotter than the body the core does not drift back to normal.
            boolean immersedHeat = in.waterC() > Physiology.CORE_C && coreC >= in.waterC();
            // Drifting back only happens when the water itself gives a zero rate. The core then
            // rises at 0.05 or falls at COOLING_RATE.
            if (rate == 0 && coreC != Physiology.CORE_C && !immersedHeat) {
                rate = coreC < Physiology.CORE_C ? 0.05 : -Physiology.COOLING_RATE;
                returning = true;
            }
        } else {
            // In air, cold takes priority, then heat, then the drift back toward CORE_C.
            final double cold = Physiology.coldAirRate(feltC, floorC);
            final double heat = Physiology.heatRate(wetBulb, wetBulbLimit);
            if (cold < 0) {
                rate = cold;
            } else if (heat > 0) {
                rate = heat;
            } else if (coreC > Physiology.CORE_C) {
                rate = -Physiology.COOLING_RATE;
                returning = true;
            } else if (coreC < Physiology.CORE_C) {
                rate = Physiology.rewarmRate(feltC, floorC, warmth);
                returning = true;
            } else {
                rate = 0;
            }
        }
        // Rates are degrees per body minute. Example: rate -0.1 with bodyMin 0.5 gives -0.05.
        double next = coreC + rate * bodyMin;
        // Drifting back to normal never overshoots 37 °C.
        if (returning) {
            next = coreC < Physiology.CORE_C
                    ? Math.min(next, Physiology.CORE_C)
                    : Math.max(next, Physiology.CORE_C);
        }

        // Thermal protection keeps the core above these temperatures.
        if (ResistMath.blocks(in.thermal(), 70)) {
            // Each check that passes raises the minimum core temperature, and Math.max keeps the
            // highest floor reached.
            next = Math.max(next, Physiology.HYPOTHERMIA_III_C);
        }
        if (ResistMath.blocks(in.thermal(), 60)) {
            next = Math.max(next, Physiology.HYPOTHERMIA_II_C);
        }
        if (ResistMath.blocks(in.thermal(), HYPOTHERMIA_STRENGTH)) {
            next = Math.max(next, Physiology.HYPOTHERMIA_I_C);
        }
        // The mode's limits are applied after the protection floors, so the mode's limits win.
        coreC = Math.clamp(next, mode.coreMinC(), mode.coreMaxC());

        final int coldStage = coreC < Physiology.HYPOTHERMIA_III_C ? 3 : coreC < Physiology.HYPOTHERMIA_II_C ? 2
                : coreC < Physiology.HYPOTHERMIA_I_C ? 1 : coreC < Physiology.CHILLED_C ? 0 : -1;
        // Severity is degrees below CORE_C divided by 9. Example: 4.5 degrees below gives 0.5.
        final var hypothermia = coldStage >= 0
                ? Assessment.Finding.of(coldStage, (Physiology.CORE_C - coreC) / 9.0)
                : Assessment.Finding.NONE;

        final var heatStroke = coreC >= Physiology.HEAT_STROKE_C
                ? Assessment.Finding.of(1, (coreC - Physiology.HEAT_STROKE_C) / 2.0)
                : Assessment.Finding.NONE;
        // Heat exhaustion is suppressed while heat stroke is present. Below HEAT_EXHAUSTION_C,
        // heat stress or a core above 37.5 gives a level 0 finding.
        final var heatExhaustion = heatStroke.present()
                ? Assessment.Finding.NONE
                : coreC >= Physiology.HEAT_EXHAUSTION_C ? Assessment.Finding.of(1, (coreC - Physiology.CORE_C) / 3.0)
                        : heatStress || coreC > 37.5
                                ? Assessment.Finding.of(0, (coreC - Physiology.CORE_C) / 1.5)
                                : Assessment.Finding.NONE;

        // Heat acclimatisation builds in heat that would stress unacclimatised hard work.
        final boolean inHeat = !in.immersed() && wetBulb >= Physiology.wetBulbLimitC(Physiology.Activity.HARD, 0);
        // Time in heat resets the away counter. Heat counts when the wet bulb reaches the limit
        // for hard work with no acclimatisation.
        heatAwayTicks = inHeat ? 0 : Math.min(Long.MAX_VALUE / 2, heatAwayTicks + ticks);
        heatAcclim = Physiology.heatAcclimatise(heatAcclim, inHeat, ticks, heatAwayTicks);

        // Frostbite.-----------------------------------------------------------

        final double skin = chill + 0.5 * widen;
        // Real freezing time converted to body time.
        final double freezeS = Physiology.skinFreezeRealMinutes(skin) * 60.0 / mode.bodyClock();
        // Enough thermal protection stops the frost just short of full, or full frost short of frostbite.
        final boolean nipBlocked = ResistMath.blocks(in.thermal(), FROSTBITE_STRENGTH);
        // Blocking here caps frostFullS at 29 s, one second short of FROSTBITE_AFTER_S.
        final boolean biteBlocked = ResistMath.blocks(in.thermal(), 90);
        // An infinite freezeS means the skin does not freeze. Frost then thaws at 0.1 per second,
        // so full frost clears in 10 s.
        if (!in.immersed() && Double.isFinite(freezeS)) {
            // Example: freezeS 120 adds 1/120 per second and reaches full frost after 120 s.
            frost = Math.min(nipBlocked ? 0.99 : 1.0, frost + seconds / freezeS);
        } else {
            frost = Math.max(0.0, frost - seconds / 10.0);
        }

        // Recovery needs frost fully gone and either felt at 5 or more or warmth above 0.2.
        final boolean warm = frost == 0 && (feltC >= 5.0 || warmth > 0.2);
        if (frost >= 1.0) {
            frostFullS = Math.min(biteBlocked ? 29.0 : 600.0, frostFullS + seconds);
            if (mode.realistic() && frostFullS >= FROSTBITE_AFTER_S) {
                // Hearts start at 1 at 30 s and rise by one every 30 s up to 3 at 90 s. Example:
                // 45 s gives 1.5. Hearts are only ever raised here.
                frostbiteHearts = Math.max(frostbiteHearts, Math.min(3.0, 1.0 + (frostFullS - FROSTBITE_AFTER_S) / 30.0));
            }
        } else if (warm) {
            // frostFullS unwinds four times faster outside realistic mode, and hearts fall by one
            // per minute.
            frostFullS = Math.max(0, frostFullS - seconds * (mode.realistic() ? 1 : 4));
            frostbiteHearts = Math.max(0, frostbiteHearts - seconds / 60);
        }
        final int frostStage = frostFullS >= FROSTBITE_AFTER_S || frostbiteHearts > 0 ? 2
                : frost >= 1 ? 1
                        : frost > 0 ? 0 : -1;
        final var frostbite = switch (frostStage) {
            // Severity takes the larger of hearts out of 3 and the time past onset over 90 s.
            case 2 -> Assessment.Finding.of(2, Math.max(frostbiteHearts / 3, (frostFullS - FROSTBITE_AFTER_S) / 90));
            case 1 -> Assessment.Finding.of(1, frostFullS / FROSTBITE_AFTER_S);
            case 0 -> Assessment.Finding.of(0, frost);
            default -> Assessment.Finding.NONE;
        };

        // Effect.---------------------------------------------------------------

        double hunger = 1.0;
        if (hypoxia.present() || oxygenAltitude > 1000.0) {
            // Only applied when hypoxic or above 1000 m of oxygen altitude.
            hunger *= altitudeHunger(mode, oxygenAltitude, acclimM, hypoxia.present());
        }
        if (mountainSickness.atLeast(1)) {
            hunger *= 1.5;
        }
        if (hypothermia.atLeast(1)) {
            hunger *= 1.5;
        }
        if (heatExhaustion.present() || heatStroke.present()) {
            hunger *= 1.3;
        }
        // Example: 1.2 × 1.5 × 1.5 × 1.3 = 3.51, capped to 2.5.
        hunger = Math.min(2.5, hunger);

        // Stored in last, so the next step can reuse its oxygen altitude when the player is not
        // breathing.
        last = new Assessment(mode,
                breathing, in.ambientAtm(), ppO2, felt, in.altitudeM(), oxygenAltitude,
                acclimM, Physiology.hypoxiaCeilingM(acclimM),
                blackout,
                narcosisM, cnsPct,
                most, ceilingDepth, tissues.safeAltitudeM(mode.gfComputer()), bubbleLoad,
                coreC, in.immersed(), in.waterC(), in.airC(), feltC, floorC,
                wetBulb, wetBulbLimit, skin, frost, frostbiteHearts, heatAcclim,
                hunger,
                hypoxia, mountainSickness, narcosis, oxygenToxicity, decompression,
                hypothermia, frostbite, heatExhaustion, heatStroke);
        return last;
    }

    /**
     * How much altitude multiplies hunger.
     */
    static double altitudeHunger(Mode mode, double oxygenAltitudeM, double acclimM, boolean hypoxic) {
        // Outside realistic mode, only hypoxia raises hunger.
        if (!mode.realistic()) {
            return hypoxic ? 1.2 : 1.0;
        }
        final double p = Physics.airPressureAtm(oxygenAltitudeM);
        // Inverts the standard barometric formula to turn pressure back into a height, then
        // converts metres to kilometres.
        final double earthKm = (1 - Math.pow(p, 0.1902630958088845)) / 0.0000225577 / 1000;
        // Costs 10% per km above 1.5 km. Example: 4.5 km gives 0.3, or 0.15 when acclimatised.
        final double cost = 0.10 * Math.max(0, earthKm - 1.5)
                // Half the cost once acclimatised.
                * (acclimM >= oxygenAltitudeM - 1 ? 0.5 : 1.0);
        // Hypoxia guarantees at least 1.2.
        return Math.max(hypoxic ? 1.2 : 1.0, 1.0 + cost);
    }

    /** Resets the body after death; altitude and heat acclimatisation are kept. */
    public void afterDeath() {
        coreC = Physiology.CORE_C;
        frostbiteHearts = 0;
        frostFullS = 0;
        frost = 0;
        amsTicks = 0;
        ams = false;
        // The tissues re-equilibrate on the next step.
        tissuesSet = false;
        // tissuesSet is false, so the next step equilibrates the tissues again to the real
        // pressure, replacing this 1.0 atm start.
        tissues.equilibrate(1.0);
        bubbleLoad = 0;
        residualStage = 0;
        residualTicks = 0;
        cnsPct = 0;
        narcosisM = 0;
        tucS = 0;
        // With last null, the next step without breathing falls back to in.altitudeM() for oxygen
        // altitude.
        last = null;
    }

    // Persistence.-----------------------------------------------------------

    public static final MapCodec<Body> MAP_CODEC = CompoundTag.CODEC.xmap(
            Body::load,
            Body::save
    ).fieldOf("state");

    /**
     * last is not written, so the first step after loading rebuilds it.
     */
    CompoundTag save() {
        final var t = new CompoundTag();
        t.putDouble("core_c", coreC);
        t.putDouble("acclim_m", acclimM);
        t.putLong("below_ticks", belowTicks);
        t.putDouble("heat_acclim", heatAcclim);
        t.putLong("heat_away_ticks", heatAwayTicks);
        t.putDouble("frost", frost);
        t.putDouble("frost_full_s", frostFullS);
        t.putDouble("frostbite_hearts", frostbiteHearts);
        t.putLong("ams_ticks", amsTicks);
        t.putBoolean("ams", ams);
        t.putDouble("ams_peak_m", amsPeakM);
        t.putBoolean("tissues_set", tissuesSet);
        for (int i = 0; i < Tissues.COUNT; i++) {
            // Each tissue gets indexed keys, so changing Tissues.COUNT changes which keys are read
            // back.
            t.putDouble("n2_" + i, tissues.n2[i]);
            t.putDouble("he_" + i, tissues.he[i]);
        }
        t.putDouble("bubble_load", bubbleLoad);
        t.putInt("residual_stage", residualStage);
        t.putLong("residual_ticks", residualTicks);
        t.putDouble("cns_pct", cnsPct);
        t.putDouble("narcosis_m", narcosisM);
        t.putDouble("tuc_s", tucS);
        return t;
    }

    /**
     * Missing keys fall back to the same values as the field initialisers, so an older or empty
     * tag still loads.
     */
    static Body load(CompoundTag t) {
        final var b = new Body();
        b.coreC = t.getDoubleOr("core_c", Physiology.CORE_C);
        b.acclimM = t.getDoubleOr("acclim_m", 0);
        b.belowTicks = t.getLongOr("below_ticks", 0);
        b.heatAcclim = t.getDoubleOr("heat_acclim", 0);
        b.heatAwayTicks = t.getLongOr("heat_away_ticks", Physiology.WEEK_TICKS);
        b.frost = t.getDoubleOr("frost", 0);
        b.frostFullS = t.getDoubleOr("frost_full_s", 0);
        b.frostbiteHearts = t.getDoubleOr("frostbite_hearts", 0);
        b.amsTicks = t.getLongOr("ams_ticks", 0);
        b.ams = t.getBooleanOr("ams", false);
        b.amsPeakM = t.getDoubleOr("ams_peak_m", 0);
        b.tissuesSet = t.getBooleanOr("tissues_set", false);
        for (int i = 0; i < Tissues.COUNT; i++) {
            // A missing nitrogen value keeps the Tissues constructor's value, while a missing
            // helium value becomes 0.
            b.tissues.n2[i] = t.getDoubleOr("n2_" + i, b.tissues.n2[i]);
            b.tissues.he[i] = t.getDoubleOr("he_" + i, 0);
        }
        b.bubbleLoad = t.getDoubleOr("bubble_load", 0);
        b.residualStage = t.getIntOr("residual_stage", 0);
        b.residualTicks = t.getLongOr("residual_ticks", 0);
        b.cnsPct = t.getDoubleOr("cns_pct", 0);
        b.narcosisM = t.getDoubleOr("narcosis_m", 0);
        b.tucS = t.getDoubleOr("tuc_s", 0);
        return b;
    }

}
