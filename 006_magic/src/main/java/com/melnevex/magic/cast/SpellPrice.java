package com.melnevex.magic.cast;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.Combo;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The bill for a spell before it is cast: one line for the form, then one per step, each
 * with its handling cost and the quote of its effect at the given place. The first
 * refusal a quote reports is kept in {@link #refusal()}.
 */
public record SpellPrice(List<Line> lines, @Nullable Component refusal) {

    /**
     * One line of the bill: the handling cost after discounts, plus the effect's quote.
     */
    public record Line(Spell.@Nullable Step step, School school, double base,
                       double arcanaCut, double rankCut, Quote quote) {
        /** The base cost minus the arcana and rank discounts, never below zero. */
        public double handling() { return Math.max(0, base - arcanaCut - rankCut); }

        /** Tuft paid before casting: handling + the quote's up-front part. */
        public double upFront() { return handling() + quote.upFront(); }

        /** The full estimate: handling + total quoted work. */
        public double estimate() { return handling() + quote.work(); }
    }

    /**
     * Copied so that later edits to the caller's list cannot change the bill.
     */
    public SpellPrice { lines = List.copyOf(lines); }

    public double handling() { return lines.stream().mapToDouble(Line::handling).sum(); }

    public double upFront() { return lines.stream().mapToDouble(Line::upFront).sum(); }

    /** What the caster should expect to pay: handling + every quote's forecast work. */
    public double estimate() { return lines.stream().mapToDouble(Line::estimate).sum(); }

    /** True when any quote is priced per target, so the total is only an estimate. */
    public boolean estimated() {
        // PER_TARGET work depends on how many targets are hit, so it cannot be priced in advance.
        return lines.stream().anyMatch(l -> l.quote.kind() == Quote.Kind.PER_TARGET);
    }

    /** The quote leaves across the whole spell, deduplicated by text, in the order they
     *  first appear. */
    public List<Component> leaves() {
        // Deduplicated by rendered text, since separate Component objects with the same wording
        // are not equal.
        Set<String> seen = new LinkedHashSet<>();
        List<Component> out = new ArrayList<>();
        for (Line l : lines) for (Component c : l.quote.leaves())
            if (seen.add(c.getString())) out.add(c);
        return out;
    }

    /** The per-step lines, skipping the form's own first line. */
    public List<Line> steps() { return lines.subList(1, lines.size()); }

    /**
     * Price a spell at {@code place}. {@code arcanaDiscount} (clamped to 0..1) cuts every
     * base cost; {@code rank} gives the caster's rank in a school, which discounts what is
     * left for non-common schools. Combo steps are quoted once, on the leading step.
     */
    public static SpellPrice of(Spell spell, Place place, double arcanaDiscount,
                                ToIntFunction<School> rank, double spellPower) {
        // Clamped so a discount above 1 cannot make a base cost negative.
        double a = Math.clamp(arcanaDiscount, 0, 1);
        List<Line> lines = new ArrayList<>();
        double form = spell.formCost();
        // The form always belongs to the common school and never gets a rank discount.
        lines.add(new Line(null, School.COMMON, form, form * a, 0, Quote.NONE));
        Component refusal = null;
        Combo combo = spell.combo();
        for (Spell.Step step : spell.steps()) {
            Glyph effect = step.effect();
            double base = spell.stepCost(step);
            double arcanaCut = base * a;
            // The rank discount applies to what is left after the arcana cut.
            double rankCut = effect.school().common() ? 0
                    : (base - arcanaCut) * SoftLimit.rankDiscount(rank.applyAsInt(effect.school()));
            Quote quote = combo != null && combo.consumes(step)
                    ? (combo.leads(spell, step) ? combo.behaviour().quote(place, spell, step, step.power() * spellPower) : Quote.NONE)
                    : effect.effect().quote(place, spell, step, step.power() * spellPower);
            // Only the first refusal is kept, naming the glyph that raised it.
            if (refusal == null && quote.refused())
                refusal = Component.translatable("spell.melnevex_magic.problem.place",
                        Component.translatable(effect.langKey()), quote.refusal());
            lines.add(new Line(step, effect.school(), base, arcanaCut, rankCut, quote));
        }
        return new SpellPrice(lines, refusal);
    }

    /** Price a spell for a player: their arcana discount, grimoire ranks and spell power. */
    public static SpellPrice of(Player player, Spell spell, Place place) {
        Grimoire book = Grimoire.of(player);
        return of(spell, place, CasterProgress.get().discount(player), book::rank,
                player.getAttributeValue(MagicAttributes.SPELL_POWER));
    }
}
