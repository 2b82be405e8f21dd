/*
 * Defines the playable races. Each constant carries a colour int, a cooldown in seconds and a list
 * of attribute bonuses, each given as supplier, amount and operation. The suppliers delay reading
 * the attribute holders, including those from AdventureAttributes, until a caller asks for them. A
 * stored string is turned back into a race through byId, which compares it with the lower-case
 * constant name.
 */
package com.melnevex.adventure.rpg;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The playable races, each with a colour, a cooldown and innate attribute
 * bonuses.
 */
public enum Race {
    /**
     * ADD_VALUE bonuses are flat, such as +2 max health here. ADD_MULTIPLIED_BASE bonuses scale
     * the base value, so DWARF's 0.15 block break speed is 15% faster and its -0.05 movement speed
     * 5% slower.
     */
    HUMAN(-734869, 90, List.of(
            new Bonus(() -> Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.LUCK, 0.5, AttributeModifier.Operation.ADD_VALUE))),

    DWARF(-3110070, 60, List.of(
            new Bonus(() -> Attributes.ARMOR, 2.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.KNOCKBACK_RESISTANCE, 0.25, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.BLOCK_BREAK_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Bonus(() -> Attributes.MOVEMENT_SPEED, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE))),

    /**
     * Negative amounts are penalties: ELF gives up 2 max health for speed, extra tuft capacity and
     * regeneration, and 3 points of crit chance.
     */
    ELF(-11544414, 20, List.of(
            new Bonus(() -> Attributes.MOVEMENT_SPEED, 0.08, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Bonus(() -> Attributes.MAX_HEALTH, -2.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> AdventureAttributes.MAX_TUFT, 30.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> AdventureAttributes.TUFT_REGEN, 0.5, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> AdventureAttributes.CRIT_CHANCE, 0.03, AttributeModifier.Operation.ADD_VALUE))),

    /**
     * Every HOOFKIN bonus is a flat addition; the step height and safe fall values are added to
     * the player's base values.
     */
    HOOFKIN(-1515312, 12, List.of(
            new Bonus(() -> Attributes.JUMP_STRENGTH, 0.1, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.SAFE_FALL_DISTANCE, 4.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.ATTACK_KNOCKBACK, 0.6, AttributeModifier.Operation.ADD_VALUE))),

    CONSTRUCT(-6307618, 45, List.of(
            new Bonus(() -> Attributes.ARMOR_TOUGHNESS, 3.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.ARMOR, 1.0, AttributeModifier.Operation.ADD_VALUE),
            new Bonus(() -> Attributes.MOVEMENT_SPEED, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Bonus(() -> Attributes.GRAVITY, 0.01, AttributeModifier.Operation.ADD_VALUE)));

    /**
     * Cached once, since values() returns a new array on every call.
     */
    public static final Race[] VALUES = values();
    public static final int LOCK_LEVEL = 5;
    private final int color;
    private final int cooldownSeconds;
    private final List<Bonus> bonuses;

    Race(int color, int cooldownSeconds, List<Bonus> bonuses) {
        this.color = color;
        this.cooldownSeconds = cooldownSeconds;
        this.bonuses = bonuses;
    }

    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return this.color;
    }

    public int cooldownSeconds() {
        return this.cooldownSeconds;
    }

    public List<Bonus> bonuses() {
        return this.bonuses;
    }

    public String langKey() {
        return "race.melnevex_adventure." + this.id();
    }

    /**
     * Matches the lower-case name exactly, so "Elf" or an unknown id returns null rather than
     * throwing, and callers must handle null.
     */
    public static Race byId(final String id) {
        for (final Race r : VALUES) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Holding a Supplier means the holder is read only when get is called, not when the enum
     * constants are created; the result is the attribute a modifier for this bonus targets.
     */
    public record Bonus(Supplier<Holder<Attribute>> attribute, double amount,
                        AttributeModifier.Operation operation) {
    }
}
