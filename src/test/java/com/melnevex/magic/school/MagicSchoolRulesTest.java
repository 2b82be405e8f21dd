/*
 * Checks casting costs and school rules as plain functions. It covers tuft priced from work, Quote
 * kinds and compounding multipliers, and Mind's charm and level caps with their diminishing
 * returns. It also covers rite hours by time of day, power lookups, dream thread rates and the
 * nightmare cap.
 */
package com.melnevex.magic.school;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.school.divine.Power;
import com.melnevex.magic.school.divine.Rites;
import com.melnevex.magic.school.mind.MindRules;
import com.melnevex.magic.school.oneiromancy.DreamRules;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** Casting costs and the schools' own rules. */
class MagicSchoolRulesTest {

    @Test
    void workIsPricedInTuftAndQuotesCompound() {
        // 5000 work prices at 0.5 tuft, and negative work clamps to zero.
        assertEquals(0.5, TuftStandard.tuft(5000));
        assertEquals(0.0, TuftStandard.tuft(-5));
        // A negligible amount of work is free; only WORK quotes are paid up front.
        assertEquals(Quote.Kind.FREE, Quote.work(1e-9, null).kind());
        assertEquals(3.0, Quote.work(3.0, null).upFront());
        assertEquals(0.0, Quote.perTarget(3.0, null).upFront());
        Quote q = Quote.work(2.0, null).times(1.5, null).times(2.0, Component.literal("thin air"));
        // Multipliers compound by product, 1.5 × 2.0 = 3.0; the reason text passed to the second
        // call does not change the value.
        assertEquals(3.0, q.multiplier());
        assertTrue(Quote.NONE.refuse(Component.literal("no")).refused());
    }

    @Test
    void theCharmLadderAndItsDiminishingReturns() {
        assertEquals(1, MindRules.charmCap(24));
        assertEquals(3, MindRules.charmCap(80));
        assertEquals(13, MindRules.levelCap(9, 1.5));
        assertTrue(MindRules.withinCap(13, false, 13));
        assertFalse(MindRules.withinCap(4, true, 13));
        // The first repeat gives half and the second gives nothing.
        assertEquals(0.5, MindRules.diminishing(1));
        assertEquals(0.0, MindRules.diminishing(2));
        assertEquals(400, MindRules.ticks(160, 2.5));
    }

    @Test
    void riteHoursAndPowers() {
        // Times are ticks of the day: 6000 falls in no rite hour, 12000 is dusk and 18000 is
        // midnight.
        assertEquals(Rites.Hour.NONE, Rites.of(6000));
        assertEquals(Rites.Hour.DUSK, Rites.of(12000));
        assertEquals(Rites.Hour.MIDNIGHT, Rites.of(18000));
        assertEquals(Power.HERD, Power.byId("herd"));
        assertEquals("power.melnevex_magic.road", Power.ROAD.langKey());
    }

    @Test
    void dreamsPayThreadsAndCapNightmares() {
        assertEquals(2.0, DreamRules.threadRate(DreamRules.Kind.LUCID));
        // A long 72000 span with small other inputs saturates at MOST_NIGHTMARE instead of
        // exceeding it.
        assertEquals(DreamRules.MOST_NIGHTMARE, DreamRules.nightmareChance(72_000, 1, 0.1f, 0.1f, false, false));
        // With zero time and the float inputs at 1, the chance is 0.05, compared within 1e-9.
        assertEquals(0.05, DreamRules.nightmareChance(0, 0, 1f, 1f, false, false), 1e-9);
    }
}
