package com.melnevex.adventure.progression;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.core.resist.ResistKind;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * What each stat becomes in play, on an entity rather than on a profile: the attribute its
 * points go to, how they are added, and the modifier id they use.
 */
public final class StatAttributes {
    private StatAttributes() {}

    /**
     * The attribute a stat's points are added to: a resistance stat's kind's attribute, or
     * the vanilla (or Adventure) attribute of the stat.
     */
    public static Holder<Attribute> attribute(AdventureStat stat) {
        // Resistance stats are checked first; the switch below has no cases for them and would
        // reach its throwing default.
        if (stat.resistance()) {
            return resistKind(stat).attribute();
        }
        return switch (stat) {
            case VITALITY -> Attributes.MAX_HEALTH;
            case DEFENSE -> Attributes.ARMOR;
            case TOUGHNESS -> Attributes.ARMOR_TOUGHNESS;
            case MIGHT -> Attributes.ATTACK_DAMAGE;
            case AGILITY -> Attributes.MOVEMENT_SPEED;
            case INDUSTRY -> Attributes.BLOCK_BREAK_SPEED;
            case FOCUS -> AdventureAttributes.MAX_TUFT;
            case PRECISION -> AdventureAttributes.CRIT_CHANCE;
            case FORTUNE -> Attributes.LUCK;
            // Reached by any non-resistance stat not listed above, so a new such stat needs a case
            // here.
            default -> throw new IllegalStateException("no attribute for " + stat);
        };
    }

    /**
     * @return the kind a resistance stat feeds, or {@code null} for anything else
     */
    public static ResistKind resistKind(AdventureStat stat) {
        // Returns null for any non-resistance stat, so callers must check for it before use.
        return stat.resistance() ? ResistKind.byId(stat.resistId()) : null;
    }

    /**
     * Might multiplies the total, Agility and Industry multiply the base, and every other
     * stat adds its value flat.
     */
    public static AttributeModifier.Operation operation(AdventureStat stat) {
        // With the multiplying operations a stat's value acts as a fraction: for example, 0.1 on
        // Agility adds 10% of base movement speed.
        return switch (stat) {
            case MIGHT -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            case AGILITY, INDUSTRY -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    /**
     * Stable per-stat id, so re-applying a stat's modifier replaces the earlier one instead of
     * stacking a second copy.
     */
    public static Identifier modifierId(AdventureStat stat) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", "stat/" + stat.id());
    }
}
