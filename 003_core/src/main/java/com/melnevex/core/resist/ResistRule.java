package com.melnevex.core.resist;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/**
 * Which resistance counters a condition, the strength it takes to block it, and how much
 * that strength rises per level. A rule without a strength can never be blocked.
 */
public record ResistRule(ResistKind resistance, Optional<Double> strength, double step) {

    /**
     * Step defaults to STEP when absent; strength is left empty when absent, making the rule
     * unblockable.
     */
    public static final Codec<ResistRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResistKind.CODEC.fieldOf("resistance").forGetter(ResistRule::resistance),
            Codec.doubleRange(-100.0, 100.0).optionalFieldOf("strength").forGetter(ResistRule::strength),
            Codec.doubleRange(0.0, 100.0).optionalFieldOf("step", ResistMath.STEP).forGetter(ResistRule::step))
            .apply(i, ResistRule::new));

    public static ResistRule of(ResistKind resistance, double strength) {
        // Unlike the codec, this does not range-check the strength.
        return new ResistRule(resistance, Optional.of(strength), ResistMath.STEP);
    }

    /** A rule no resistance can block; resistance only scales the effect. */
    public static ResistRule unblockable(ResistKind resistance) {
        return new ResistRule(resistance, Optional.empty(), ResistMath.STEP);
    }

    public boolean blockable() { return strength.isPresent(); }

    /** Strength at a level: one step more per level above 0, or unblockable without a strength. */
    public double strengthAt(int level) {
        // Example: strength 30, step 10, level 2 gives 50; negative levels count as 0.
        return strength.map(s -> s + step * Math.max(0, level)).orElse(ResistMath.UNBLOCKABLE);
    }
}
