package com.melnevex.core.environment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A breathing gas held in a container: the oxygen and helium fractions (the rest is nitrogen),
 * the fill pressure, the container's volume and the pressure it is rated to be filled to.
 *
 * <p>Everything here is pure arithmetic on that snapshot; every change returns a new value.
 */
public record BreathingGas(double oxygen, double helium, double pressureAtm, double volumeL, double ratedAtm) {

    /** A 12 L air cylinder filled and rated to 200 atm. */
    public static final BreathingGas AIR_TANK = new BreathingGas(0.2095, 0, 200, 12, 200);

    /**
     * Decoding rejects out-of-range fields; a missing helium reads as 0 and a missing rated_atm as
     * 0, which makes the container unrated.
     */
    public static final Codec<BreathingGas> CODEC = RecordCodecBuilder.<BreathingGas>create(i -> i.group(
            Codec.doubleRange(0, 1).fieldOf("oxygen").forGetter(BreathingGas::oxygen),
            Codec.doubleRange(0, 1).optionalFieldOf("helium", 0.0).forGetter(BreathingGas::helium),
            Codec.doubleRange(0, 1000).fieldOf("pressure_atm").forGetter(BreathingGas::pressureAtm),
            Codec.doubleRange(0, 100_000).fieldOf("volume_l").forGetter(BreathingGas::volumeL),
            Codec.doubleRange(0, 1000).optionalFieldOf("rated_atm", 0.0).forGetter(BreathingGas::ratedAtm))
            .apply(i, BreathingGas::new))
            .validate(g -> g.oxygen + g.helium <= 1 + 1e-9
                    ? DataResult.success(g)
                    : DataResult.error(() -> "oxygen and helium add up to more than the whole mix: " + g));

    /**
     * Field order here is the wire order; both sides must agree, and unlike CODEC nothing is
     * range-checked or validated.
     */
    public static final StreamCodec<ByteBuf, BreathingGas> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, BreathingGas::oxygen,
            ByteBufCodecs.DOUBLE, BreathingGas::helium,
            ByteBufCodecs.DOUBLE, BreathingGas::pressureAtm,
            ByteBufCodecs.DOUBLE, BreathingGas::volumeL,
            ByteBufCodecs.DOUBLE, BreathingGas::ratedAtm,
            BreathingGas::new);

    /** An unrated container: it cannot be filled past its current pressure. */
    public BreathingGas(double oxygen, double helium, double pressureAtm, double volumeL) {
        // A rating of 0 means unrated, so maxFillAtm() falls back to the current pressure.
        this(oxygen, helium, pressureAtm, volumeL, 0);
    }

    /** The nitrogen fraction: whatever oxygen and helium leave. */
    public double nitrogen() {
        // Clamped at zero so a mix whose oxygen and helium slightly overshoot one never reports
        // negative nitrogen.
        return Math.max(0, 1 - oxygen - helium);
    }

    /** The gas held, as litres at one atmosphere. */
    public double surfaceLitres() {
        // Boyle's law: 200 atm in 12 L is 2400 surface litres.
        return pressureAtm * volumeL;
    }

    /**
     * How many minutes this gas lasts at the given ambient pressure for a breather using that many
     * litres per minute at the surface.
     */
    public double minutesAt(double ambientAtm, double litresPerMinuteAtSurface) {
        // Ambient below one atmosphere is treated as one, so thin air never stretches the supply.
        double ata = Math.max(1, ambientAtm);
        // The 1e-6 floor keeps a zero or negative breathing rate from dividing by zero; it yields
        // a very large time instead.
        return surfaceLitres() / Math.max(1.0e-6, litresPerMinuteAtSurface * ata);
    }

    /** The highest pressure this container can be filled to: the rated one, or the fill if unrated. */
    public double maxFillAtm() {
        return ratedAtm > 0 ? ratedAtm : pressureAtm;
    }

    /** The gas that can be drawn against the ambient pressure, in surface litres. */
    public double usableLitres(double ambientAtm) {
        // Only pressure above ambient can be drawn: 200 atm in 12 L at 3 atm gives (200 - 3) * 12
        // = 2364 litres.
        return Math.max(0, pressureAtm - Math.max(0, ambientAtm)) * volumeL;
    }

    /** How many minutes the drawable gas lasts at the given ambient pressure. */
    public double minutesLeft(double ambientAtm, double litresPerMinuteAtSurface) {
        // Unlike minutesAt, ambient is floored at 0.001 rather than 1, so near-vacuum shortens
        // nothing but still avoids dividing by zero.
        return usableLitres(ambientAtm) / Math.max(1.0e-6, litresPerMinuteAtSurface * Math.max(0.001, ambientAtm));
    }

    /** This container at another pressure, never below zero. */
    public BreathingGas withPressure(double atm) {
        return new BreathingGas(oxygen, helium, Math.max(0, atm), volumeL, ratedAtm);
    }

    /** This container after that many surface litres have been breathed from it. */
    public BreathingGas breathe(double surfaceLitres) {
        // Negative litres are ignored, and the 1e-9 floor keeps a zero-volume container from
        // dividing by zero.
        return withPressure(pressureAtm - Math.max(0, surfaceLitres) / Math.max(1.0e-9, volumeL));
    }

    /**
     * Adds up to {@code surfaceLitres} of a mix with the given oxygen and helium fractions, not past
     * {@code upToAtm} or {@link #maxFillAtm()}. A full container is returned unchanged. The result is
     * volume-weighted, and helium is capped at what oxygen leaves so the two never exceed the whole mix.
     */
    public BreathingGas fill(double surfaceLitres, double addOxygen, double addHelium, double upToAtm) {
        // The lower of the caller's limit and the container's own limit wins.
        double target = Math.min(upToAtm, maxFillAtm());
        // Room left is (target - pressure) * volume; a fill already at or above target gives zero
        // room.
        double accepted = Math.min(Math.max(0, surfaceLitres), Math.max(0, (target - pressureAtm) * volumeL));
        // Returning early also keeps total from being zero in the divisions below.
        if (accepted <= 0) return this;
        double bankedL = surfaceLitres();
        double total = bankedL + accepted;
        double ox = Math.clamp((oxygen * bankedL + Math.clamp(addOxygen, 0, 1) * accepted) / total, 0, 1);
        // Helium is capped at 1 - ox so oxygen and helium together never exceed the whole mix.
        double he = Math.clamp((helium * bankedL + Math.clamp(addHelium, 0, 1) * accepted) / total, 0, 1 - ox);
        // Example: 2400 L of air plus 600 L of pure oxygen in 12 L gives 250 atm with oxygen
        // (0.2095 * 2400 + 600) / 3000 = 0.3676.
        return new BreathingGas(ox, he, total / volumeL, volumeL, ratedAtm);
    }
}
