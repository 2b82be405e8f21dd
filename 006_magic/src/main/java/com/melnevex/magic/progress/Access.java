package com.melnevex.magic.progress;

import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.glyph.Tier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The gate's answer for one glyph and one caster: a translatable reason why it is blocked, or
 * {@code null} when it is allowed. Common schools and creative mode bypass every rule.
 */
public final class Access {

    /** The rank a tier requires. */
    public static int rankFor(Tier tier) {
        // These numbers equal the ranks of Mark.MET, PRACTISED and ATTUNED; changing one without
        // the other puts the gate and the marks out of step.
        return switch (tier) {
            case I   -> 1;
            case II  -> 4;
            case III -> 7;
        };
    }

    /** Why {@code caster} cannot write {@code glyph} (their own Grimoire), or null. */
    public static @Nullable Component whyNotWrite(Player caster, Glyph glyph) {
        return why(Grimoire.of(caster).state(), glyph, false, caster.isCreative());
    }

    /** Why {@code caster} cannot cast {@code glyph}, or null — casting skips the first tier's met check. */
    public static @Nullable Component whyNotCast(Player caster, Glyph glyph) {
        return why(Grimoire.of(caster).state(), glyph, true, caster.isCreative());
    }

    public static @Nullable Component why(GrimoireState g, Glyph glyph, boolean castTime,
                                          boolean creative) {
        School school = glyph.school();
        if (school.common() || creative) {
            return null;
        }
        Tier tier = glyph.tier();
        if (tier == Tier.I) {
            return castTime || g.met(school) ? null : Component.translatable(
                    "gui.melnevex_magic.gate.met", name(school),
                    Component.translatable(school.langKey() + ".hint"));
        }
        // For a rank shortfall the message names the mark that unlocks it: practised for tier II,
        // attuned for tier III, matching the ranks 4 and 7 in Mark.
        int need = rankFor(tier);
        if (g.rank(school) < need) {
            Mark mark = tier == Tier.II ? Mark.PRACTISED : Mark.ATTUNED;
            return Component.translatable("gui.melnevex_magic.gate.rank",
                    name(school), need, Component.translatable(mark.langKey()));
        }
        if (tier == Tier.III && g.rested(school)) {
            return Component.translatable("gui.melnevex_magic.gate.rested", name(school));
        }
        return null;
    }

    private static Component name(School school) {
        return Component.translatable(school.langKey());
    }

    private Access() {
    }
}
