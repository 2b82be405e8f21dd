/*
 * Models an equippable item whose slot kind, attribute bonuses, legendary flag and power are all
 * fixed at construction. The Bonus record renders its own tooltip line, and the flat, base and
 * total builders choose the modifier operation. Mod attributes are wrapped in suppliers, so their
 * holders are read only when a bonus is applied rather than while items initialise.
 * appendHoverText lists kind, bonuses, power and the legendary marker, then any spell-imbue lines.
 */
package com.melnevex.adventure.gear;

import com.melnevex.adventure.magic.SpellTooltips;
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

/** One piece of gear: a slot kind, attribute bonuses (stacked into the
 * gear modifier layer), optionally a power. */
public class GearItem extends Item {
	/**
	 * GearMenu slots accept an item only when its kind matches the slot's kind.
	 */
	public enum Kind { RING, AMULET, BELT }

	/**
	 * NONE means no runtime effect; GearEffects.tick acts on the other three.
	 */
	public enum Power { NONE, TIDE, OUROBOROS, WARDING_LIGHT }

	/** An attribute bonus: attribute resolved lazily, with an operation and
	 * a player-facing stat key. */
	public record Bonus(Supplier<Holder<Attribute>> attribute,
			double amount, AttributeModifier.Operation operation, String key) {

		/** Tooltip line for one bonus — multiplied bonuses and chance-like
		 * stats render as percent, the rest as plain numbers. */
		public MutableComponent describe() {
			// ADD_VALUE bonuses on crit chance, crit damage and lifesteal also count as percent,
			// since their amounts are fractions: a flat crit of 0.03 shows as +3%.
			boolean percent = operation != AttributeModifier.Operation.ADD_VALUE
					|| key.equals("crit_chance") || key.equals("lifesteal") || key.equals("crit_damage");
			double shown = percent ? amount * 100.0 : amount;
			// Whole numbers drop their decimals, with a 1e-6 tolerance to absorb float error: 0.03
			// × 100 is 3.0000000000000004 and prints as 3, while a luck bonus of 0.5 prints as
			// 0.5.
			String number = Math.abs(shown - Math.rint(shown)) < 1.0e-6
					? Long.toString(Math.round(shown)) : String.format(Locale.ROOT, "%.1f", shown);
			// No sign is prefixed for negative amounts, because the number already carries its
			// minus: a max health bonus of -2 renders as -2.
			return Component.translatable("gear.melnevex_adventure.bonus",
					(amount >= 0 ? "+" : "") + number + (percent ? "%" : ""),
					Component.translatable("gear.melnevex_adventure.stat." + key));
		}
	}

	private final Kind kind;
	private final List<Bonus> bonuses;
	private final boolean legendary;
	private final Power power;

	public GearItem(Kind kind, List<Bonus> bonuses, boolean legendary, Power power, Properties properties) {
		super(properties);
		this.kind = kind;
		this.bonuses = bonuses;
		this.legendary = legendary;
		this.power = power;
	}

	public Kind kind() { return kind; }
	public List<Bonus> bonuses() { return bonuses; }
	public boolean legendary() { return legendary; }
	public Power power() { return power; }

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The lower-cased kind forms the translation key, e.g. gear.melnevex_adventure.kind.ring;
		// legendaries get a gold kind line.
		tooltip.accept(Component.translatable("gear.melnevex_adventure.kind." + kind.name().toLowerCase(Locale.ROOT))
				.withStyle(legendary ? ChatFormatting.GOLD : ChatFormatting.GRAY));
		// Bonuses appear in declaration order, blue for zero or positive amounts and red for
		// negative ones.
		for (Bonus b : bonuses) tooltip.accept(b.describe()
				.withStyle(b.amount() >= 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
		if (power != Power.NONE) tooltip.accept(Component.translatable("gear.melnevex_adventure.power."
				+ power.name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.LIGHT_PURPLE));
		if (legendary) tooltip.accept(Component.translatable("gear.melnevex_adventure.legendary")
				.withStyle(ChatFormatting.DARK_GRAY));
		// An imbued ring reads like any other magic item.
		SpellTooltips.imbued(stack, tooltip);
	}

	// ---- Bonus builders ----

	static Bonus flat(Supplier<Holder<Attribute>> a, double v, String key) {
		return new Bonus(a, v, AttributeModifier.Operation.ADD_VALUE, key);
	}

	static Bonus base(Supplier<Holder<Attribute>> a, double v, String key) {
		return new Bonus(a, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, key);
	}

	static Bonus total(Supplier<Holder<Attribute>> a, double v, String key) {
		return new Bonus(a, v, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, key);
	}

	/** Mod attributes are suppliers so registry resolution is lazy. */
	static Supplier<Holder<Attribute>> tuft() {
		return () -> AdventureAttributes.MAX_TUFT;
	}

	static Supplier<Holder<Attribute>> tuftRegen() {
		return () -> AdventureAttributes.TUFT_REGEN;
	}

	static Supplier<Holder<Attribute>> crit() {
		return () -> AdventureAttributes.CRIT_CHANCE;
	}

	static Supplier<Holder<Attribute>> critDamage() {
		return () -> AdventureAttributes.CRIT_DAMAGE;
	}

	static Supplier<Holder<Attribute>> lifesteal() {
		return () -> AdventureAttributes.LIFESTEAL;
	}

	static Supplier<Holder<Attribute>> spellPower() {
		return () -> AdventureAttributes.SPELL_POWER;
	}
}
