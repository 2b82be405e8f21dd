package com.melnevex.adventure.progression;

import com.melnevex.adventure.rpg.AdventureAttributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Maps each {@link AdventureStat} onto the attribute it layers modifiers onto. */
public final class StatAttributes {

    private StatAttributes() {
    }

    public static Holder<Attribute> attribute(AdventureStat stat) {
        // The switch has no default, so adding a stat without a case here fails at compile time.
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
        };
    }

    /**
     * How the stat's bonus acts on its target. Might multiplies the total attack
     * damage; Agility and Industry scale the attribute's base value; every other
     * stat adds a flat amount.
     */
    public static AttributeModifier.Operation operation(AdventureStat stat) {
        return switch (stat) {
            // These scale the base value, so they do not compound with other percentage modifiers.
            case AGILITY, INDUSTRY -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
            // Scales the final total, including every other modifier, so Might compounds with
            // them.
            case MIGHT -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
            default -> AttributeModifier.Operation.ADD_VALUE;
        };
    }

    /** The stable modifier id for a stat. */
    public static Identifier modifierId(AdventureStat stat) {
        // One id per stat, so addOrReplace swaps the old tier and removeModifier finds it. The id
        // comes from the stat's id, so renaming a stat leaves its old modifiers behind.
        return Identifier.fromNamespaceAndPath("melnevex_adventure", "stat/" + stat.id());
    }
}
