/*
 * Keeps one player's pacts, how many have been breached, and an owed seal wage, with a Codec to
 * save and load all of it. Each Pact holds a seal id, a name, an optional circle, its remaining
 * term, wage countdown, grace and tied being. Their fields are package-private so code in this
 * package can change them in place. owed() builds a Seal.Wage from the owed amount and the owed
 * seal's first payment, and byBeing finds the pact tied to a being.
 */
package com.melnevex.magic.school.xenomancy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

import org.jspecify.annotations.Nullable;

/**
 * A player's pacts, how many have been breached, and any seal wage still
 * owed.
 */
public final class PactBook {
    /**
     * Every field is optional, and the defaults match the no-argument constructor, so an empty
     * record decodes to the same book as new PactBook().
     */
    public static final Codec<PactBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pact.CODEC.listOf().optionalFieldOf("pacts", List.of()).forGetter(b -> b.pacts),
            Codec.INT.optionalFieldOf("breaches", 0).forGetter(b -> b.breaches),
            Codec.STRING.optionalFieldOf("owed_seal", "").forGetter(b -> b.owedSeal),
            Codec.INT.optionalFieldOf("owed", 0).forGetter(b -> b.owed))
            .apply(i, (pacts, breaches, owedSeal, owed) ->
                    new PactBook(pacts, breaches, owedSeal, owed)));

    /**
     * The constructor copies the list into an ArrayList because the decoded list or the List.of()
     * default cannot be changed. The field is final, but its contents can still change.
     */
    final List<Pact> pacts;
    int breaches;
    String owedSeal;
    int owed;

    public PactBook() {
        this(List.of(), 0, "", 0);
    }

    private PactBook(List<Pact> pacts, int breaches, String owedSeal, int owed) {
        this.pacts = new ArrayList<>(pacts);
        this.breaches = breaches;
        this.owedSeal = owedSeal;
        this.owed = owed;
    }

    /** One pact: its seal, name, circle and terms. */
    public static final class Pact {
        /**
         * id, seal, name and term_left are required, so a pact missing one fails to decode. taboo
         * and away are not in the codec, so they come back as 0 after a load.
         */
        public static final Codec<Pact> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.id),
                Codec.STRING.fieldOf("seal").forGetter(p -> p.seal),
                Codec.STRING.fieldOf("name").forGetter(p -> p.name),
                GlobalPos.CODEC.optionalFieldOf("circle").forGetter(p -> Optional.ofNullable(p.circle)),
                Codec.INT.fieldOf("term_left").forGetter(p -> p.termLeft),
                Codec.INT.optionalFieldOf("wage_in", 0).forGetter(p -> p.wageIn),
                // Absent means -1: no grace is running.
                Codec.INT.optionalFieldOf("grace", -1).forGetter(p -> p.grace),
                // Absent until a being is tied to the pact.
                UUIDUtil.CODEC.optionalFieldOf("being").forGetter(p -> Optional.ofNullable(p.being)))
                .apply(i, (id, seal, name, circle, termLeft, wageIn, grace, being) -> {
                    // The constructor takes no being, so one is set afterwards. An absent circle
                    // or being becomes null again.
                    Pact p = new Pact(id, seal, name, circle.orElse(null), termLeft, wageIn, grace);
                    p.being = being.orElse(null);
                    return p;
                }));

        final UUID id;
        final String seal;
        final String name;
        final @Nullable GlobalPos circle;
        int termLeft;
        int wageIn;
        /** -1 while the pact is not due. */
        int grace;
        /**
         * Neither this nor away is saved, so both start at 0 on each new or loaded pact.
         */
        int taboo;
        @Nullable UUID being;
        int away;

        Pact(UUID id, String seal, String name, @Nullable GlobalPos circle, int termLeft, int wageIn, int grace) {
            this.id = id;
            this.seal = seal;
            this.name = name;
            this.circle = circle;
            this.termLeft = termLeft;
            this.wageIn = wageIn;
            this.grace = grace;
        }

        public UUID id() { return id; }
        /**
         * The seal is looked up by id on every call, and null is returned when Seals does not know
         * it.
         */
        public @Nullable Seal seal() { return Seals.byId(seal); }
        public String name() { return name; }
        public @Nullable GlobalPos circle() { return circle; }
        public int termLeft() { return termLeft; }
        public int wageIn() { return wageIn; }
        /** True once a grace count is running. */
        public boolean due() { return grace >= 0; }
        public int grace() { return grace; }
        public @Nullable UUID being() { return being; }
    }

    /** The wage still owed in the owed seal's first payment, if any. */
    public Optional<Seal.Wage> owed() {
        // With owed 4 and a known seal, the result is a Wage for 4 using the first payment's key,
        // accepts and shown. It is empty when owed is 0 or less, or when the seal id is unknown.
        Seal seal = Seals.byId(owedSeal);
        return owed > 0 && seal != null
                ? Optional.of(new Seal.Wage(seal.first().key(), owed, seal.first().accepts(), seal.first().shown()))
                : Optional.empty();
    }

    public List<Pact> pacts() { return pacts; }

    public int breaches() { return breaches; }

    /**
     * The owed seal id is not checked, so a book with only an id and nothing owed still counts as
     * empty.
     */
    public boolean empty() { return pacts.isEmpty() && breaches == 0 && owed == 0; }

    public @Nullable Pact byBeing(UUID being) {
        // Returns the first pact whose being matches, or null when none does. Pacts with no being
        // never match, because the call is made on the argument.
        for (Pact p : pacts) {
            if (being.equals(p.being)) {
                return p;
            }
        }
        return null;
    }
}
