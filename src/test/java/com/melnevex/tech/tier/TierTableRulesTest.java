/*
 * Plain unit tests with no launcher. ZipTier.TABLE gives T3 the speed, span and friction asserted,
 * and ZipTier.of gives T10 a top speed of 30 and a span of 1024. TierTable.of throws
 * IllegalStateException when its rule returns a spec naming another tier than the one asked for.
 * TierStat's more, less and neutral decide whether a new value is better, text joins the number
 * and its unit, and number prints without a trailing ".0".
 */
package com.melnevex.tech.tier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.zipline.ZipTier;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Tier tables: one spec per tier from one rule, and stats that know which way is better. */
class TierTableRulesTest {

    @Test
    void zipTableFollowsItsRule() {
        ZipTier t3 = ZipTier.TABLE.get(Tier.T3);
        assertEquals(Tier.T3, t3.tier());
        assertEquals(16, t3.topSpeed(), 0.0);
        assertEquals(256, t3.span());
        assertEquals(0.0075, t3.friction(), 1e-12);
        assertEquals(30, ZipTier.of(Tier.T10).topSpeed(), 0.0);
        assertEquals(1024, ZipTier.of(Tier.T10).span());
    }

    @Test
    void aRuleThatNamesTheWrongTierIsRefused() {
        // A local spec that names T1 whatever tier the rule was asked for, with no stats; only its
        // tier is at fault.
        record Wrong(Tier tier) implements TierSpec {
            public List<TierStat> stats() { return List.of(); }
        }
        assertThrows(IllegalStateException.class, () -> TierTable.of(t -> new Wrong(Tier.T1)));
    }

    @Test
    void statsCompareAndPrint() {
        TierStat speed = TierStat.more("zip_top_speed", 8, TierStat.Unit.COUNT);
        TierStat grade = TierStat.less("zip_min_grade", 3, TierStat.Unit.COUNT);
        TierStat draw = TierStat.neutral("draw", 40, TierStat.Unit.WATTS);
        assertTrue(speed.improvedBy(TierStat.more("zip_top_speed", 12, TierStat.Unit.COUNT)));
        // For a "less" stat a lower value is better, so 1.5 improves on 3.
        assertTrue(grade.improvedBy(TierStat.less("zip_min_grade", 1.5, TierStat.Unit.COUNT)));
        // A neutral stat is not counted as improved, even by a lower value.
        assertFalse(draw.improvedBy(TierStat.neutral("draw", 10, TierStat.Unit.WATTS)));
        assertEquals("40 W", draw.text());
        assertEquals("0.5", TierStat.number(0.5));
        assertEquals("1.25", TierStat.number(1.25));
        // number keeps the digits of 0.5 and 1.25 but prints 7.0 as "7".
        assertEquals("7", TierStat.number(7.0));
    }
}
