/*
 * Pairs a behaviour with the school, tier, cost, arcana, colour, icon and cancellation data fixed
 * when the glyph is built. Instances come only from the Builder, reached through form, effect or
 * augment, whose parameter types decide the kind; kind is never stored, always read from the
 * behaviour. Identity comes from the registry, so id, langKey, the icon fallback and undoes need
 * the glyph and any glyph it is compared with to be registered first.
 */
package com.melnevex.magic.glyph;

import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A word of the language: a behaviour plus the data a player sees - school, tier,
 * cost, arcana, colour, icon and cancellations.
 */
public final class Glyph {
    public enum Kind {
        /** Where the spell points. */
        FORM,
        /** What the spell does. */
        EFFECT,
        /** Changes another glyph. */
        AUGMENT
    }

    private final GlyphBehaviour behaviour;
    private final School school;
    private final Tier tier;
    private final int cost;
    private final int arcana;
    private final int color;
    private final @Nullable Identifier icon;
    private final Set<Identifier> cancels;

    private Glyph(Builder builder) {
        this.behaviour = builder.behaviour;
        this.school = builder.school;
        this.tier = builder.tier;
        this.cost = builder.cost;
        this.arcana = builder.arcana;
        this.color = builder.color;
        this.icon = builder.icon;
        // Copied into an unmodifiable set, so later builder calls cannot change a built glyph.
        this.cancels = Set.copyOf(builder.cancels);
    }

    public GlyphBehaviour behaviour() {
        return behaviour;
    }

    public Glyph.Kind kind() {
        // Derived from the behaviour, so kind and the isForm/isEffect/isAugment checks cannot
        // disagree.
        return behaviour.kind();
    }

    public School school() {
        return school;
    }

    public Tier tier() {
        return tier;
    }

    /** The word's work cost. */
    public int cost() {
        return cost;
    }

    /** Arcana to inscribe. */
    public int arcana() {
        return arcana;
    }

    public int color() {
        return color;
    }

    /** Ids of the glyphs this one cancels. */
    public Set<Identifier> cancels() {
        return cancels;
    }

    public boolean isForm() {
        return behaviour instanceof FormBehaviour;
    }

    public boolean isEffect() {
        return behaviour instanceof EffectBehaviour;
    }

    public boolean isAugment() {
        return behaviour instanceof AugmentBehaviour;
    }

    public FormBehaviour form() {
        // The cast throws ClassCastException on a glyph of another kind; check isForm, isEffect or
        // isAugment before calling this or its two siblings.
        return (FormBehaviour) behaviour;
    }

    public EffectBehaviour effect() {
        return (EffectBehaviour) behaviour;
    }

    public AugmentBehaviour augment() {
        return (AugmentBehaviour) behaviour;
    }

    /** Whether this is an augment aimed at a form. */
    public boolean augmentsForm() {
        // Effect augments such as AMPLIFY answer false; only augments like WIDEN answer true.
        return behaviour instanceof AugmentBehaviour aug && aug.target() == AugmentBehaviour.Target.FORM;
    }

    /** Throws if the glyph is not registered yet. */
    public Identifier id() {
        Identifier id = Glyphs.REGISTRY.getKey(this);
        // The registry has no key for an unregistered glyph, so this fails loudly instead of
        // returning null.
        if (id == null) throw new IllegalStateException("A glyph was used before it was registered");
        return id;
    }

    public String langKey() {
        // For example "glyph.melnevex_magic.harm".
        return id().toLanguageKey("glyph");
    }

    public Identifier icon() {
        // With no icon set, the glyph's own id names the icon.
        return icon != null ? icon : id();
    }

    /** A cancellation may be listed on either side, so consult both. */
    public boolean undoes(Glyph other) {
        // A glyph never undoes itself, even if it lists its own id.
        if (other == this) return false;
        // Either glyph's cancel set is enough. other.id() throws if the other glyph is
        // unregistered.
        return cancels.contains(other.id()) || other.cancels.contains(id());
    }

    @Override
    public String toString() {
        // Looks the key up directly rather than through id(), so printing an unregistered glyph
        // does not throw.
        Identifier id = Glyphs.REGISTRY.getKey(this);
        return "Glyph[" + (id != null ? id : "unregistered") + "]";
    }

    public static Builder form(FormBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public static Builder effect(EffectBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public static Builder augment(AugmentBehaviour behaviour) {
        return new Builder(behaviour);
    }

    public static final class Builder {
        private final GlyphBehaviour behaviour;
        private School school = School.COMMON;
        private Tier tier = Tier.I;
        private int cost;
        /**
         * Cost and arcana default to 0 and are taken as given, with no range check.
         */
        private int arcana;
        /** Opaque white by default. */
        private int color = 0xFFFFFFFF;
        private @Nullable Identifier icon;
        /**
         * A LinkedHashSet keeps insertion order and drops repeated ids; build copies it.
         */
        private final java.util.Set<Identifier> cancels = new java.util.LinkedHashSet<>();

        private Builder(GlyphBehaviour behaviour) {
            // The behaviour is the one required value; null is rejected here, not at build time.
            this.behaviour = java.util.Objects.requireNonNull(behaviour);
        }

        public Builder school(School school) {
            this.school = java.util.Objects.requireNonNull(school);
            return this;
        }

        public Builder tier(Tier tier) {
            this.tier = java.util.Objects.requireNonNull(tier);
            return this;
        }

        public Builder cost(int cost) {
            this.cost = cost;
            return this;
        }

        public Builder arcana(int arcana) {
            this.arcana = arcana;
            return this;
        }

        public Builder color(int argb) {
            this.color = argb;
            return this;
        }

        public Builder icon(Identifier icon) {
            this.icon = icon;
            return this;
        }

        public Builder cancels(Identifier... ids) {
            // List.of rejects null ids, so one null argument throws and none of the ids are added.
            this.cancels.addAll(java.util.List.of(ids));
            return this;
        }

        public Glyph build() {
            // May be called more than once; each glyph gets its own copy of cancels.
            return new Glyph(this);
        }
    }
}
