/*
 * Stores each gear piece's fixed kind, bonus list, legendary flag and power, and turns them into
 * tooltip lines when the item is hovered. Each Bonus formats its own line through describe(),
 * which appendHoverText calls once per bonus in list order. The package-level flat/base/total
 * helpers choose the AttributeModifier operation, so callers only pass an attribute supplier, an
 * amount and a stat key. The attribute suppliers below return AdventureAttributes holders for
 * those helpers.
 */
package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.AdventureAttributes;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Non-armour gear. Each piece carries a fixed kind, a set of fixed bonuses, a
 * legendary flag, and an optional custom power.
 */
public class GearItem extends Item {

    public enum Kind { RING, AMULET, BELT }

    /** Built-in custom mechanics. */
    public enum Power { NONE, TIDE, OUROBOROS, WARDING_LIGHT }

    /** One flat or relative modifier towards a named attribute. */
    public record Bonus(Supplier<Holder<Attribute>> attribute, double amount,
                        AttributeModifier.Operation operation, String key) {

        /** Human-readable line: signed amount plus the stat's display name.
         *  Multipliers and chance-like stats are shown as percentages; other
         *  flat bonuses as plain numbers. */
        public MutableComponent describe() {
            // A bonus is shown as a percentage when it multiplies, or when its key is crit_chance,
            // lifesteal or crit_damage, even if it adds flatly; for example flat(crit(), 0.05,
            // "crit_chance") renders as 5%.
            final boolean percent = operation != AttributeModifier.Operation.ADD_VALUE
                    || key.equals("crit_chance") || key.equals("lifesteal") || key.equals("crit_damage");
            final double shown = percent ? amount * 100.0 : amount;
            // Whole values print with no decimals and others with one; the 1.0E-6 tolerance
            // absorbs floating error, so 0.07 * 100 = 7.000000000000001 prints "7", while 0.125 *
            // 100 prints "12.5".
            final String number = Math.abs(shown - Math.rint(shown)) < 1.0E-6
                    ? Long.toString(Math.round(shown))
                    : String.format(Locale.ROOT, "%.1f", shown);
            // Only a "+" is prepended, because a negative number already carries its "-" from
            // formatting; a zero amount therefore reads "+0".
            return Component.translatable("gear.melnevex_adventure.bonus",
                    (amount >= 0 ? "+" : "") + number + (percent ? "%" : ""),
                    Component.translatable("gear.melnevex_adventure.stat." + key));
        }
    }

    private final Kind kind;
    private final List<Bonus> bonuses;
    private final boolean legendary;
    private final Power power;

    public GearItem(final Kind kind, final List<Bonus> bonuses,
                    final boolean legendary, final Power power,
                    final Properties properties) {
        super(properties);
        this.kind = kind;
        // The list is kept as passed and bonuses() returns that same reference.
        this.bonuses = bonuses;
        this.legendary = legendary;
        this.power = power;
    }

    public Kind kind() { return this.kind; }

    public List<Bonus> bonuses() { return this.bonuses; }

    public boolean legendary() { return this.legendary; }

    public Power power() { return this.power; }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context,
                                final TooltipDisplay tooltipDisplay,
                                final Consumer<Component> tooltip, final TooltipFlag flag) {
        // Lines are emitted in a fixed order: kind, each bonus, power, then the legendary footer.
        // Keys come from lowercased enum names, so AMULET looks up
        // "gear.melnevex_adventure.kind.amulet", in gold for legendary pieces and grey otherwise.
        tooltip.accept(Component.translatable(
                        "gear.melnevex_adventure.kind." + this.kind.name().toLowerCase(Locale.ROOT))
                .withStyle(this.legendary ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        for (final Bonus b : this.bonuses) {
            // Colour follows the sign of the raw amount, so zero counts as a gain and is shown in
            // blue.
            tooltip.accept(b.describe()
                    .withStyle(b.amount() >= 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
        }
        // NONE adds no line; any other power looks up its lowercased name, for example
        // "gear.melnevex_adventure.power.ouroboros".
        if (this.power != Power.NONE) {
            tooltip.accept(Component.translatable(
                            "gear.melnevex_adventure.power." + this.power.name().toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (this.legendary) {
            tooltip.accept(Component
                    .translatable("gear.melnevex_adventure.legendary")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Adds the amount as-is to the attribute value.
     */
    static Bonus flat(final Supplier<Holder<Attribute>> att, final double amount, final String key) {
        return new Bonus(att, amount, AttributeModifier.Operation.ADD_VALUE, key);
    }

    /**
     * Adds amount times the attribute's base value.
     */
    static Bonus base(final Supplier<Holder<Attribute>> att, final double amount, final String key) {
        return new Bonus(att, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, key);
    }

    /**
     * Multiplies the running total by one plus the amount.
     */
    static Bonus total(final Supplier<Holder<Attribute>> att, final double amount, final String key) {
        return new Bonus(att, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, key);
    }

    // Suppliers so the attribute holders are only read when used.
    static Supplier<Holder<Attribute>> tuft() { return () -> AdventureAttributes.MAX_TUFT; }
    static Supplier<Holder<Attribute>> tuftRegen() { return () -> AdventureAttributes.TUFT_REGEN; }
    static Supplier<Holder<Attribute>> crit() { return () -> AdventureAttributes.CRIT_CHANCE; }
    static Supplier<Holder<Attribute>> critDamage() { return () -> AdventureAttributes.CRIT_DAMAGE; }
    static Supplier<Holder<Attribute>> lifesteal() { return () -> AdventureAttributes.LIFESTEAL; }
    static Supplier<Holder<Attribute>> spellPower() { return () -> AdventureAttributes.SPELL_POWER; }
}
