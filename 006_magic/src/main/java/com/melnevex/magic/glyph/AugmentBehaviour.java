package com.melnevex.magic.glyph;

/**
 * The verb of an augment: how it changes the glyph beside it. An augment either
 * touches an effect's numbers or a form's reach.
 *
 * @param power power factor for the augmented effect; 1.0 leaves it unchanged.
 * @param duration duration factor for the augmented effect; 1.0 leaves it unchanged.
 * @param costFactor cost factor for the augmented glyph; 1.0 leaves it unchanged.
 * @param reach form augments only: reach added to the form.
 */
public record AugmentBehaviour(Target target, double power, double duration,
                               double costFactor, int reach) implements GlyphBehaviour {
    @Override
    public Glyph.Kind kind() {
        return Glyph.Kind.AUGMENT;
    }

    /** What the augment reaches into. */
    public enum Target { FORM, EFFECT }

    /**
     * Effect augments leave reach at 0; AMPLIFY passes (1.5, 1.0, 1.5), so power and cost go up
     * half and duration stays.
     */
    public static AugmentBehaviour effect(double power, double duration, double costFactor) {
        return new AugmentBehaviour(Target.EFFECT, power, duration, costFactor, 0);
    }

    /**
     * Form augments keep power, duration and cost at 1.0 and only add reach.
     */
    public static AugmentBehaviour form(int reach) {
        return new AugmentBehaviour(Target.FORM, 1.0, 1.0, 1.0, reach);
    }
}
