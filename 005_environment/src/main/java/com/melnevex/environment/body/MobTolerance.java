package com.melnevex.environment.body;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.resist.Resistances;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Mob tolerance: every {@value #PERIOD} ticks a mob checks its surroundings
 * against the {@link Tolerance} of its type, adjusted by its
 * {@link Resistances}. Outside its comfort band it is slowed; past its limits
 * it is slowed harder, weakened and hurt with the matching body damage.
 *
 * <p>A full {@link Environment#read} is skipped when no modifier reaches the
 * mob's eyes, it is not in lava, and the column's own facts already place it
 * clearly inside its comfort.
 */
public final class MobTolerance {

    /** Ticks between checks — 2 seconds. */
    public static final int PERIOD = 40;

    /** Effect duration per check, longer than the PERIOD. */
    private static final int EFFECT_TICKS = 60;

    /** Checks made, and how many of them took a full read. */
    static final AtomicLong SAMPLES = new AtomicLong();
    /**
     * Incremented only in tick when the cheap check fails, so FULL_READS never exceeds SAMPLES and
     * the ratio gives the share of checks that needed a full read.
     */
    static final AtomicLong FULL_READS = new AtomicLong();

    private MobTolerance() {
    }

    static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        // Staggered by entity id so mobs don't all check on the same tick.
        if (((mob.tickCount + mob.getId()) % PERIOD) != 0 || !mob.isAlive()) return;

        var base = Tolerance.of(mob.getType()); // null = no tolerance for this type: no ruling
        if (base == null) return;
        SAMPLES.incrementAndGet();
        // The block at the eyes is the spot that both the modifier check and the full read use.
        var pos = BlockPos.containing(mob.getEyePosition());

        // Only a mob no modifier reaches, out of lava, and clearly inside its
        // comfort by the column's facts alone spares the full read.
        if (EnvironmentModifier.reaches(level, pos) || mob.isInLava() || !clearlyInside(level, mob, base)) {
            // Any one of modifier reach, lava or a failed cheap check forces the read; the checks
            // short-circuit, so clearlyInside runs only when the first two pass.
            FULL_READS.incrementAndGet();
            var reading = Environment.read(level, pos);
            // The verdict is judged against the resisted tolerance, while clearlyInside checks
            // against the unresisted base.
            judge(mob, Resistances.tolerance(mob, base), reading);
        }
    }

    /**
     * {@code true} when the column's facts alone place the mob's eyes inside
     * its comfort and temperature ranges, with a 3% pressure margin and ±2°
     * on the temperature.
     */
    static boolean clearlyInside(ServerLevel level, Mob mob, Tolerance t) {
        int bx = mob.getBlockX(), bz = mob.getBlockZ();
        double y = mob.getEyeY(); // the exact spot a full read samples
        // Floor, not a cast toward zero, so negative eye heights land on the block below.
        int iy = (int) Math.floor(y);
        PlanetFacts.Column c = Environment.facts(level, bx, bz);
        double air = Physics.airPressureAtm(y - c.seaLevel());
        double lo = air * 0.97, hi = air;
        double tLo, tHi;
        if (mob.isEyeInFluid(FluidTags.WATER)) {
            // Pressure brackets between salt and fresh water below the surface.
            int w = Math.max(c.waterLevel(), iy + 1);
            double depth = Math.max(0, w - y);
            double surfaceAtm = Physics.airPressureAtm(w - c.seaLevel());
            // Fewer metres per atmosphere gives more pressure per metre, so this higher-gain
            // divisor sets the upper bound and the other sets the lower; e.g. at 10 m deep with a
            // surface of 1 atm, hi ≈ 1.994 and lo ≈ 0.97 + 0.968 = 1.938.
            hi = surfaceAtm + depth / Physics.SEA_WATER_M_PER_ATM;
            lo = surfaceAtm * 0.97 + depth / Physics.FRESH_WATER_M_PER_ATM;
            double wt = c.waterTemperatureC(iy, w, c.salt(w));
            tLo = wt - 2;
            tHi = wt + 2;
        } else {
            // On land the band spans air and rock temperature, widened by 2° each way, because the
            // full read may land anywhere between them.
            double ta = c.airTemperatureC(iy), tr = c.rockTemperatureC(iy);
            tLo = Math.min(ta, tr) - 2;
            tHi = Math.max(ta, tr) + 2;
        }
        return inside(t, lo, hi, tLo, tHi);
    }

    /** Both pressure bounds inside the comfort band and both temperature bounds inside the temperature range. */
    public static boolean inside(Tolerance t, double pLo, double pHi, double tLo, double tHi) {
        // Every bound must fall inside, so a bracket that straddles a limit fails and forces a
        // full read.
        return t.comfortAtm().contains(pLo) && t.comfortAtm().contains(pHi)
                && t.temperatureC().contains(tLo) && t.temperatureC().contains(tHi);
    }

    public enum Verdict {AT_EASE, STRAINED, COLD, HOT, THIN, CRUSHED}

    /** Temperature limits first, then pressure limits, then the comfort band. */
    public static Verdict verdict(Tolerance t, Reading r) {
        double p = r.pressureAtm(), c = r.temperatureC();
        // The order sets precedence: a mob both too cold and crushed is reported COLD.
        if (c < t.temperatureC().min()) return Verdict.COLD;
        if (c > t.temperatureC().max()) return Verdict.HOT;
        if (p < t.pressureAtm().min()) return Verdict.THIN;
        if (p > t.pressureAtm().max()) return Verdict.CRUSHED;
        return t.comfortAtm().contains(p) ? Verdict.AT_EASE : Verdict.STRAINED;
    }

    static void judge(Mob mob, Tolerance t, Reading r) {
        Verdict v = verdict(t, r);
        if (v == Verdict.AT_EASE) return;
        if (v == Verdict.STRAINED) {
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EFFECT_TICKS, 0, true, false));
            return;
        }
        // Effects last 60 ticks against the 40-tick period, so they overlap between checks and do
        // not flicker while the mob stays outside.
        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EFFECT_TICKS, 1, true, false));
        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_TICKS, 0, true, false));
        ResourceKey<DamageType> type = switch (v) {
            case COLD -> BodyDamage.HYPOTHERMIA;
            case HOT -> BodyDamage.HEAT_STROKE;
            // Thin air hurts as hypoxia only for air breathers (AIR or BOTH); any other kind takes
            // pressure damage.
            case THIN -> t.breathes() != Tolerance.Breathes.AIR && t.breathes() != Tolerance.Breathes.BOTH
                    ? BodyDamage.PRESSURE : BodyDamage.HYPOXIA;
            // Reached only by CRUSHED, because AT_EASE and STRAINED have already returned.
            default -> BodyDamage.PRESSURE;
        };
        BodyDamage.hurt(mob, type, 1f, 0f);
    }

}
