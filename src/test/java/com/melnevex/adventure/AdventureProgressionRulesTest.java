/*
 * Checks the adventure progression rules as static calculations, with no launcher or world. It
 * covers the cumulative XP curve and its inverse, stat points earned by level, spending and respec
 * on AdventureProfile values, the channelling of vanilla levels, stat growth with level, skill
 * levels and perks, affix bit masks, and mob scaling with its kill XP.
 */
package com.melnevex.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.progression.LevelGrowth;
import com.melnevex.adventure.rpg.Affix;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.MobScaling;
import com.melnevex.adventure.rpg.Skill;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of adventure progression: the XP curve, stat points, channelling, skills and affixes. */
class AdventureProgressionRulesTest {

    @Test
    void xpCurveIsTheSumOfLevelCostsAndInvertsToLevels() {
        // The total for level 2 is the first two level costs added together: 31 + 44 = 75.
        assertEquals(31 + 44, AdventureLevels.totalForLevel(2));
        // For every level up to MAX_LEVEL the curve and its inverse must agree. A level's cost is
        // the step between consecutive totals, the exact total reaches that level, and one XP less
        // falls one level short.
        for (int level = 1; level <= AdventureLevels.MAX_LEVEL; level++) {
            long total = AdventureLevels.totalForLevel(level);
            assertEquals(total - AdventureLevels.totalForLevel(level - 1), AdventureLevels.costOfLevel(level));
            assertEquals(level, AdventureLevels.levelFor(total));
            assertEquals(level - 1, AdventureLevels.levelFor(total - 1));
        }
        // levelFor clamps at both ends: negative XP gives level 0, and Long.MAX_VALUE gives
        // MAX_LEVEL.
        assertEquals(0, AdventureLevels.levelFor(-5));
        assertEquals(AdventureLevels.MAX_LEVEL, AdventureLevels.levelFor(Long.MAX_VALUE));
        // Progress at maxXp is exactly 1.
        assertEquals(1f, AdventureLevels.progress(AdventureLevels.maxXp()));
    }

    @Test
    void levelsEarnPointsThatSpendingUsesUpAndRespecGivesBack() {
        // Level 10 earns 12 stat points.
        assertEquals(12, AdventureLevels.pointsForLevel(10));
        AdventureProfile profile = AdventureProfile.NEW.withXp(AdventureLevels.totalForLevel(10));
        int[] two = new int[AdventureStat.COUNT];
        two[AdventureStat.VITALITY.ordinal()] = 2;
        // A valid spend returns a present Optional holding the new profile.
        AdventureProfile spent = profile.spend(two).orElseThrow();
        // 12 earned minus 2 spent leaves 10 unspent, and respec on the spent profile gives all 12
        // back.
        assertEquals(10, spent.unspent());
        assertEquals(2, spent.rank(AdventureStat.VITALITY));
        assertEquals(12, spent.respec().unspent());
    }

    @Test
    void spendingRefusesTooMuchNegativeWrongLengthAndNothing() {
        AdventureProfile profile = AdventureProfile.NEW.withXp(AdventureLevels.totalForLevel(1));
        int[] many = new int[AdventureStat.COUNT];
        // One point more than the unspent total, all put into a single stat, is refused.
        many[0] = profile.unspent() + 1;
        assertTrue(profile.spend(many).isEmpty());
        int[] negative = new int[AdventureStat.COUNT];
        negative[0] = -1;
        assertTrue(profile.spend(negative).isEmpty());
        // An array of the wrong length (3) is refused, and so is a right-length array that spends
        // nothing.
        assertTrue(profile.spend(new int[3]).isEmpty());
        assertTrue(profile.spend(new int[AdventureStat.COUNT]).isEmpty());
        // XP is clamped to the curve's end.
        assertEquals(AdventureLevels.maxXp(), AdventureProfile.NEW.withXp(Long.MAX_VALUE / 2).xp());
    }

    @Test
    void channellingPaysBackTheVanillaCostOfEachLevel() {
        // These match vanilla's XP cost of going from a level to the next: 2·14+7 = 35 at 14, and
        // 9·30−158 = 112 at 30.
        assertEquals(35, AdventureLevels.vanillaCost(14));
        assertEquals(112, AdventureLevels.vanillaCost(30));
        // Channelling 2 levels starting from 15 pays for the levels passed through, 14 and 13.
        assertEquals(AdventureLevels.vanillaCost(14) + AdventureLevels.vanillaCost(13), AdventureLevels.channelValue(15, 2));
        // With 3 vanilla levels, asking for 10 yields 3. When adventure XP is already at maxXp,
        // nothing can be channelled.
        assertEquals(3, AdventureLevels.channelable(3, 10, 0));
        assertEquals(0, AdventureLevels.channelable(30, 5, AdventureLevels.maxXp()));
    }

    @Test
    void statsGrowWithLevelsEveryFewLevels() {
        // Vitality has 3 ranks by level 35 and its next rank comes at 40. Defense has none by
        // level 100, and Focus reports 0 as its next level at 100.
        assertEquals(3, LevelGrowth.ranks(AdventureStat.VITALITY, 35));
        assertEquals(40, LevelGrowth.nextLevel(AdventureStat.VITALITY, 35));
        assertEquals(0, LevelGrowth.ranks(AdventureStat.DEFENSE, 100));
        assertEquals(0, LevelGrowth.nextLevel(AdventureStat.FOCUS, 100));
    }

    @Test
    void skillsLevelPerksAndMilestones() {
        // The skill curve also inverts: totalForLevel(25) leads back to level 25, which holds 2
        // milestones.
        assertEquals(Skill.levelFor(Skill.totalForLevel(25)), 25);
        assertEquals(2, Skill.milestones(25));
        // Arcana's perk reaches 0.30 at MAX_LEVEL, and Combat's is 0.50 at level 99.
        assertEquals(0.30, Skill.ARCANA.perk(Skill.MAX_LEVEL), 1e-9);
        assertEquals(0.50, Skill.COMBAT.perk(99), 1e-9);
        assertEquals(Skill.MINING, Skill.byId(Skill.MINING.id()));
    }

    @Test
    void affixMasksListTheirAffixesInOrder() {
        // A mask is the OR of affix bits, and of() lists the affixes in VALUES order.
        int mask = Affix.VALUES[0].bit() | Affix.VALUES[2].bit();
        assertEquals(List.of(Affix.VALUES[0], Affix.VALUES[2]), Affix.of(mask));
        assertTrue(Affix.of(0).isEmpty());
        // -1 has every bit set, so of(-1) is not empty.
        assertFalse(Affix.of(-1).isEmpty());
    }

    @Test
    void mobsScaleWithDistanceCoverAndTime() {
        // All zeros give the floor level of 1. Setting only the first argument to 3000 gives 11,
        // and setting it to 1e9 caps at 31.
        assertEquals(1, MobScaling.levelForCover(0, 0, 0, 0, 0, 0));
        assertEquals(11, MobScaling.levelForCover(3000, 0, 0, 0, 0, 0));
        assertEquals(31, MobScaling.levelForCover(1e9, 0, 0, 0, 0, 0));
        // The depth bonus is 0 just below SHALLOW_COVER, 3 at it, and tops out at MAX_DEPTH_BONUS.
        assertEquals(0, MobScaling.depthBonus(MobScaling.SHALLOW_COVER - 1));
        assertEquals(3, MobScaling.depthBonus(MobScaling.SHALLOW_COVER));
        assertEquals(MobScaling.MAX_DEPTH_BONUS, MobScaling.depthBonus(100_000));
        assertEquals(0, MobScaling.cover(80, 64));
        // Large values in every argument together reach MobScaling.MAX_LEVEL.
        assertEquals(MobScaling.MAX_LEVEL, MobScaling.levelForCover(1e9, 100_000, 40, 1000, 400, 10));
    }

    @Test
    void elitesAndChampionsPayMoreXp() {
        // All three mobs have 20 health and level 1 and differ only in affixes. No affix pays 11,
        // one affix pays more, and two affixes pay more again.
        long plain = MobScaling.killXp(20f, new MobInfo(1, 0));
        long elite = MobScaling.killXp(20f, new MobInfo(1, Affix.VALUES[0].bit()));
        long champion = MobScaling.killXp(20f, new MobInfo(1, Affix.VALUES[0].bit() | Affix.VALUES[1].bit()));
        assertEquals(11, plain);
        assertTrue(elite > plain && champion > elite);
        // At 100 the elite chance is 0.12.
        assertEquals(0.12, MobScaling.eliteChance(100), 1e-9);
    }
}
