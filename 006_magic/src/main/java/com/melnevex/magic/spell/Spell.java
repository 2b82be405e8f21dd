package com.melnevex.magic.spell;

import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * A spell is a sentence: glyphs in order, starting with a form, followed by
 * effects and their augments, and set off by a trigger.
 */
public record Spell(List<Glyph> glyphs, Trigger trigger) {
    /** The most glyphs a spell can hold. */
    public static final int MAX_GLYPHS = 8;

    /** The most non-common schools one spell may mix. */
    public static final int MAX_SCHOOLS = 2;

    public static final Codec<Spell> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("glyphs").forGetter(Spell::ids),
            Codec.STRING.optionalFieldOf("trigger", "cast").forGetter(s -> s.trigger.id())
    ).apply(i, (ids, trigger) -> new Spell(resolve(ids), Trigger.byId(trigger))));

    public static final StreamCodec<ByteBuf, Spell> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MAX_GLYPHS)), Spell::ids,
            ByteBufCodecs.STRING_UTF8, s -> s.trigger.id(),
            (ids, trigger) -> new Spell(resolve(ids), Trigger.byId(trigger))
    );

    public Spell {
        // Glyphs past MAX_GLYPHS are silently dropped, and the copy makes the list immutable
        // whatever the caller passed in.
        glyphs = List.copyOf(glyphs.subList(0, Math.min(glyphs.size(), MAX_GLYPHS)));
    }

    private static List<Glyph> resolve(List<String> ids) {
        // Ids that do not parse are skipped, so a saved spell with unknown glyphs loads shorter
        // rather than failing.
        return ids.stream().map(Glyphs::parse).filter(Objects::nonNull).toList();
    }

    private static List<String> ids(Spell spell) {
        return spell.glyphs.stream().map(g -> g.id().toString()).toList();
    }

    public static Spell of(Trigger trigger, Glyph... glyphs) {
        return new Spell(List.of(glyphs), trigger);
    }

    public Spell withTrigger(Trigger t) {
        return new Spell(glyphs, t);
    }

    /** The first thing wrong with what is written down, or nothing. */
    public @Nullable Problem problem() {
        if (glyphs.isEmpty()) {
            return Problem.of("empty");
        }
        // The form may only be first; every later form is rejected as one_form in the loop.
        if (!glyphs.getFirst().isForm()) {
            return Problem.of("form_first");
        }
        boolean effect = false;
        for (int i = 1; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            if (g.isForm()) {
                return Problem.of("one_form");
            }
            if (g.isEffect()) {
                effect = true;
            }
            // An effect augment must follow some effect; form augments may appear anywhere after
            // the form.
            if (g.isAugment() && !g.augmentsForm() && !effect) {
                return Problem.of("augment_first");
            }
        }
        if (!effect) {
            return Problem.of("no_effect");
        }
        // clash returns the earlier glyph at index 0 and the later one at index 1.
        Glyph[] clash = clash(glyphs);
        if (clash != null) {
            // The message names the later glyph first.
            return Problem.of("undoes", Component.translatable(clash[1].langKey()),
                    Component.translatable(clash[0].langKey()));
        }
        // Only non-common schools count, so any number of common glyphs fit within MAX_SCHOOLS.
        if (schools().size() > MAX_SCHOOLS) {
            return Problem.of("schools", MAX_SCHOOLS);
        }
        Glyph form = glyphs.getFirst();
        for (Step s : steps()) {
            if (carries(form, s.effect())) {
                continue;
            }
            // If the form can carry the effect, the failing side is that the effect will not
            // travel on this form; otherwise the form itself refuses it.
            return form.form().carries(s.effect())
                    ? Problem.of("travels", Component.translatable(s.effect().langKey()),
                            Component.translatable(form.langKey()))
                    : Problem.of("carries", Component.translatable(form.langKey()),
                            Component.translatable(s.effect().langKey()));
        }
        return null;
    }

    public boolean valid() {
        return problem() == null;
    }

    /** Does this form carry this effect AND does this effect travel upon it. */
    public static boolean carries(Glyph form, Glyph effect) {
        // True when either glyph is not of its expected kind, so only a real form with a real
        // effect is ever checked.
        return !form.isForm() || !effect.isEffect()
                || form.form().carries(effect) && effect.effect().travels(form);
    }

    /** The first pair, in order, where the earlier glyph undoes the later one. */
    public static Glyph @Nullable [] clash(List<Glyph> glyphs) {
        for (int i = 0; i < glyphs.size(); i++) {
            for (int j = i + 1; j < glyphs.size(); j++) {
                // Only the earlier glyph undoing the later is checked; the pair is not tested in
                // reverse order.
                if (glyphs.get(i).undoes(glyphs.get(j))) {
                    return new Glyph[]{glyphs.get(i), glyphs.get(j)};
                }
            }
        }
        return null;
    }

    /** The non-common schools appearing in a spell. */
    public Set<School> schools() {
        return schoolsOf(glyphs);
    }

    public static Set<School> schoolsOf(List<Glyph> glyphs) {
        EnumSet<School> out = EnumSet.noneOf(School.class);
        for (Glyph g : glyphs) {
            if (!g.school().common()) {
                out.add(g.school());
            }
        }
        return out;
    }

    public @Nullable Glyph form() {
        return !glyphs.isEmpty() && glyphs.getFirst().isForm() ? glyphs.getFirst() : null;
    }

    /** Augments that apply to how the form is worked rather than to an effect. */
    public List<Glyph> formAugments() {
        return glyphs.stream().filter(Glyph::augmentsForm).toList();
    }

    /** The extra reach summed over the form augments. */
    public int reach() {
        return formAugments().stream().mapToInt(g -> g.augment().reach()).sum();
    }

    /**
     * Splits the sentence into effects, each with the effect augments that
     * follow it.
     */
    public List<Step> steps() {
        List<Step> out = new ArrayList<>();
        Glyph effect = null;
        List<Glyph> augments = new ArrayList<>();
        for (Glyph g : glyphs) {
            if (g.isEffect()) {
                if (effect != null) {
                    out.add(new Step(effect, augments));
                }
                effect = g;
                augments = new ArrayList<>();
            } else if (g.isAugment() && !g.augmentsForm() && effect != null) {
                augments.add(g);
            }
        }
        if (effect != null) {
            out.add(new Step(effect, augments));
        }
        return out;
    }

    /** What the form costs before it travels anything. */
    public double formCost() {
        Glyph form = form();
        return (form == null ? 0 : form.cost()) + formAugments().stream().mapToInt(Glyph::cost).sum();
    }

    /** How much of a step's own cost this form lets the effect carry. */
    public double costFactor(Step step) {
        Glyph form = form();
        // A negative factor from the form is clamped to zero, so a step never lowers the total
        // cost.
        return form == null ? 1 : Math.max(0, form.form().costFactor(step.effect()));
    }

    /** A step's cost scaled by the form's cost factor. */
    public double stepCost(Step step) {
        return step.cost() * costFactor(step);
    }

    /**
     * What the whole sentence costs: the form is paid once, plus each step's
     * scaled cost.
     */
    public double baseCost() {
        double cost = formCost();
        for (Step s : steps()) {
            cost += stepCost(s);
        }
        return cost;
    }

    /** How much Arcana knowledge this spell needs: its hardest part. */
    public int arcanaNeeded() {
        return glyphs.stream().mapToInt(Glyph::arcana).max().orElse(0);
    }

    /** The combination this spell names, when the glyphs are met that name it. */
    public @Nullable Combo combo() {
        return Combo.of(this);
    }

    /** Every glyph says its own part, in order, and that is the whole of a reading. */
    public List<Component> describe(double spellPower) {
        List<Component> lines = new ArrayList<>();
        Glyph form = form();
        if (form != null) {
            lines.add(Component.translatable(form.langKey() + ".says", form.form().words(this)));
        }
        Combo combo = combo();
        for (Step s : steps()) {
            // A combo replaces its steps' own lines: the leading step gives the combo's amount,
            // the other steps of the combo only mark that they join.
            if (combo != null && combo.consumes(s)) {
                // Named once, by the part that carries the word.
                String amount = combo.behaviour().amount(this, s, s.power() * spellPower);
                lines.add(combo.leads(this, s)
                        ? Component.translatable(combo.langKey() + ".says", amount)
                        : Component.translatable(combo.langKey() + ".joins"));
                continue;
            }
            lines.add(Component.translatable(s.effect().langKey() + ".says", amount(s, spellPower)));
        }
        return lines;
    }

    /** A short description of one step; a trailing ".0" is dropped from plain amounts. */
    public Component shortWords(Step step, double spellPower) {
        Combo combo = combo();
        if (combo != null && combo.consumes(step)) {
            String amount = combo.behaviour().amount(this, step, step.power() * spellPower);
            return combo.leads(this, step)
                    ? Component.translatable(combo.langKey() + ".short", amount)
                    : Component.translatable(combo.langKey() + ".joins.short");
        }
        String amount = amount(step, spellPower);
        // An amount of "3.0" becomes "3"; "2.5" stays as it is.
        if (amount.endsWith(".0")) {
            amount = amount.substring(0, amount.length() - 2);
        }
        return Component.translatable(step.effect().langKey() + ".short", amount);
    }

    public static String amount(Step step, double spellPower) {
        return step.effect().effect().amount(step.power() * spellPower, step.duration());
    }

    /**
     * One effect instance: the effect and the augments that immediately follow
     * it, not yet costed against the form.
     */
    public record Step(Glyph effect, List<Glyph> augments) {
        public Step {
            augments = List.copyOf(augments);
        }

        /** How hard this effect is carried: its augments multiply its power. */
        public double power() {
            // Factors multiply: with augments of power 2 and 1.5, p is 3. No augments leave it at
            // 1.
            double p = 1;
            for (Glyph a : augments) {
                p *= a.augment().power();
            }
            return p;
        }

        /** How long it lasts, by the same reckoning. */
        public double duration() {
            double d = 1;
            for (Glyph a : augments) {
                d *= a.augment().duration();
            }
            return d;
        }

        /** The effect's cost scaled by each augment's factor, plus the augments' own costs. */
        public double cost() {
            double c = effect.cost();
            double flat = 0;
            for (Glyph a : augments) {
                // Factors multiply into the effect's base cost only, and the augments' own costs
                // are added unscaled. With a base of 10, factors 2 and 1.5, and augment costs 1
                // and 2, the result is 10·2·1.5 + 3 = 33.
                c *= a.augment().costFactor();
                flat += a.cost();
            }
            return c + flat;
        }
    }

    public record Problem(String key, List<Object> args) {
        public static Problem of(String name, Object... args) {
            return new Problem("spell.melnevex_magic.problem." + name, List.of(args));
        }

        public Component text() {
            return Component.translatable(key, args.toArray());
        }
    }

    /** What sets the spell off. */
    public enum Trigger {
        CAST,
        ON_HIT,
        ON_HURT,
        PULSE;

        public String id() {
            // Ids are lower-case enum names, for example ON_HIT gives "on_hit", and byId matches
            // them exactly.
            return name().toLowerCase(Locale.ROOT);
        }

        public static Trigger byId(String id) {
            for (Trigger t : values()) {
                if (t.id().equals(id)) {
                    return t;
                }
            }
            // An unknown id falls back to CAST, matching the codec's default of "cast".
            return CAST;
        }
    }
}
