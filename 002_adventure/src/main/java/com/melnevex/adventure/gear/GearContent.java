/*
 * Declares every ring, amulet and belt as a deferred GearItem registration, plus the gear menu
 * type, and hooks both registers and a creative-tab listener onto the mod event bus. Each item
 * goes through gear(), which fixes its slot kind, bonus list, legendary flag and power. It also
 * gives the item a stack size of one, with EPIC rarity for legendaries and UNCOMMON otherwise.
 * register() has to run with the mod bus before any holder here can resolve; all() then drives the
 * creative tab.
 */
package com.melnevex.adventure.gear;

import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every piece of gear in the mod: rings, amulets and belts. Each item is a
 * {@link GearItem} (kind, attribute bonuses, optional power). Also registers
 * the gear menu type. */
public final class GearContent {
	/**
	 * Items and the menu type share the "melnevex_adventure" namespace, so item ids here must not
	 * collide with other items registered under that namespace.
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");
	/**
	 * Menu types go in a separate register under the same namespace. It must be initialised before
	 * GEAR_MENU further down, because static fields run in source order and GEAR_MENU calls
	 * MENUS.register.
	 */
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_adventure");

	// ---- Rings ----
	public static final DeferredItem<GearItem> COPPER_RING = ring("copper_ring", false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.ARMOR, 1, "armor"));
	public static final DeferredItem<GearItem> IRON_RING = ring("iron_ring", false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.MAX_HEALTH, 2, "max_health"));
	public static final DeferredItem<GearItem> GOLD_RING = ring("gold_ring", false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.LUCK, 0.5, "luck"),
			GearItem.flat(GearItem.tuft(), 5, "max_tuft"));
	public static final DeferredItem<GearItem> RING_OF_VITALITY = ring("ring_of_vitality", false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.MAX_HEALTH, 4, "max_health"));
	/**
	 * total() uses ADD_MULTIPLIED_TOTAL, so the final attack damage is multiplied by 1.05 after
	 * the flat and base modifiers, and the tooltip shows +5%.
	 */
	public static final DeferredItem<GearItem> RING_OF_MIGHT = ring("ring_of_might", false, GearItem.Power.NONE,
			GearItem.total(() -> Attributes.ATTACK_DAMAGE, 0.05, "attack_damage"));
	/**
	 * base() uses ADD_MULTIPLIED_BASE: with the player's base speed of 0.1 this adds 0.1 × 0.04 =
	 * 0.004 speed, shown as +4%.
	 */
	public static final DeferredItem<GearItem> RING_OF_SWIFTNESS = ring("ring_of_swiftness", false, GearItem.Power.NONE,
			GearItem.base(() -> Attributes.MOVEMENT_SPEED, 0.04, "movement_speed"));
	public static final DeferredItem<GearItem> RING_OF_FOCUS = ring("ring_of_focus", false, GearItem.Power.NONE,
			GearItem.flat(GearItem.tuft(), 20, "max_tuft"),
			GearItem.flat(GearItem.tuftRegen(), 0.3, "tuft_regen"));
	public static final DeferredItem<GearItem> RING_OF_WARDING = ring("ring_of_warding", false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 1, "armor_toughness"),
			GearItem.flat(() -> Attributes.ARMOR, 0.5, "armor"));
	public static final DeferredItem<GearItem> RING_OF_PRECISION = ring("ring_of_precision", false, GearItem.Power.NONE,
			GearItem.flat(GearItem.crit(), 0.03, "crit_chance"),
			GearItem.flat(GearItem.critDamage(), 0.10, "crit_damage"));

	// ---- Legendary rings ----
	public static final DeferredItem<GearItem> RAMS_HORN_BAND = ring("rams_horn_band", true, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.JUMP_STRENGTH, 0.15, "jump_strength"),
			GearItem.flat(() -> Attributes.SAFE_FALL_DISTANCE, 6, "safe_fall"),
			GearItem.flat(() -> Attributes.ATTACK_KNOCKBACK, 1, "attack_knockback"));
	/**
	 * A negative bonus is allowed; it sums into the gear layer like any other, and its tooltip
	 * line reads -2 in red.
	 */
	public static final DeferredItem<GearItem> VAMPIRES_SIGNET = ring("vampires_signet", true, GearItem.Power.NONE,
			GearItem.flat(GearItem.lifesteal(), 0.06, "lifesteal"),
			GearItem.flat(() -> Attributes.MAX_HEALTH, -2, "max_health"));
	/**
	 * TIDE adds no attribute of its own; GearEffects.tick grants water breathing and conduit power
	 * while the wearer is under water.
	 */
	public static final DeferredItem<GearItem> BAND_OF_THE_TIDE = ring("band_of_the_tide", true, GearItem.Power.TIDE,
			GearItem.flat(() -> Attributes.WATER_MOVEMENT_EFFICIENCY, 0.5, "water_movement"),
			GearItem.flat(() -> Attributes.OXYGEN_BONUS, 4, "oxygen"));
	public static final DeferredItem<GearItem> WORLDBREAKER = ring("worldbreaker", true, GearItem.Power.NONE,
			GearItem.base(() -> Attributes.BLOCK_BREAK_SPEED, 0.4, "break_speed"),
			GearItem.flat(() -> Attributes.BLOCK_INTERACTION_RANGE, 1, "reach"));
	public static final DeferredItem<GearItem> ECHO_LOOP = ring("echo_loop", true, GearItem.Power.NONE,
			GearItem.base(GearItem.spellPower(), 0.25, "spell_power"),
			GearItem.flat(GearItem.tuft(), 30, "max_tuft"));
	/**
	 * OUROBOROS makes GearEffects.tick heal 1 health every 100 ticks while the wearer is below
	 * maximum health.
	 */
	public static final DeferredItem<GearItem> OUROBOROS_BAND = ring("ouroboros_band", true, GearItem.Power.OUROBOROS,
			GearItem.flat(GearItem.tuftRegen(), 1.0, "tuft_regen"));

	// ---- Necklaces (the amulet slot) ----
	public static final DeferredItem<GearItem> AMULET_OF_TUFT = gear("amulet_of_tuft", GearItem.Kind.AMULET, false, GearItem.Power.NONE,
			GearItem.flat(GearItem.tuft(), 40, "max_tuft"),
			GearItem.flat(GearItem.tuftRegen(), 1.0, "tuft_regen"));
	public static final DeferredItem<GearItem> AMULET_OF_VIGOR = gear("amulet_of_vigor", GearItem.Kind.AMULET, false, GearItem.Power.NONE,
			GearItem.flat(() -> Attributes.MAX_HEALTH, 6, "max_health"));
	/**
	 * WARDING_LIGHT makes GearEffects.tick apply night vision when the light level at the wearer's
	 * block is below 5.
	 */
	public static final DeferredItem<GearItem> HEART_OF_THE_MOUNTAIN = gear("heart_of_the_mountain", GearItem.Kind.AMULET, true, GearItem.Power.WARDING_LIGHT,
			GearItem.flat(() -> Attributes.ARMOR, 4, "armor"),
			GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 2, "armor_toughness"),
			GearItem.flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.5, "knockback_resistance"));

	// ---- Belts (the belt slot) ----
	public static final DeferredItem<GearItem> TRAVELERS_BELT = gear("travelers_belt", GearItem.Kind.BELT, false, GearItem.Power.NONE,
			GearItem.base(() -> Attributes.MOVEMENT_SPEED, 0.08, "movement_speed"));
	public static final DeferredItem<GearItem> MINERS_BELT = gear("miners_belt", GearItem.Kind.BELT, false, GearItem.Power.NONE,
			GearItem.base(() -> Attributes.BLOCK_BREAK_SPEED, 0.25, "break_speed"));
	public static final DeferredItem<GearItem> WARRIORS_BELT = gear("warriors_belt", GearItem.Kind.BELT, false, GearItem.Power.NONE,
			GearItem.total(() -> Attributes.ATTACK_DAMAGE, 0.06, "attack_damage"),
			GearItem.flat(GearItem.crit(), 0.02, "crit_chance"));

	private static DeferredItem<GearItem> ring(String id, boolean legendary, GearItem.Power power, GearItem.Bonus... bonuses) {
		return gear(id, GearItem.Kind.RING, legendary, power, bonuses);
	}

	private static DeferredItem<GearItem> gear(String id, GearItem.Kind kind, boolean legendary, GearItem.Power power, GearItem.Bonus... bonuses) {
		// The factory receives the properties built by the supplier below. List.of copies the
		// varargs into an immutable list, so an item's bonuses cannot change after registration.
		return ITEMS.registerItem(id, p -> new GearItem(kind, List.of(bonuses), legendary, power, p),
				() -> new Item.Properties().stacksTo(1).rarity(legendary ? Rarity.EPIC : Rarity.UNCOMMON));
	}

	/**
	 * The client factory ignores the extra buffer and builds the menu over an empty
	 * SimpleContainer; GearMenu.server builds the instance backed by the player's worn gear.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<GearMenu>> GEAR_MENU =
			MENUS.register("gear", () -> IMenuTypeExtension.create((id, inv, buf) -> new GearMenu(id, inv)));

	/**
	 * Attaches both registers and the tab listener; nothing declared above resolves until the bus
	 * has run the registry events.
	 */
	public static void register(IEventBus modBus) {
		ITEMS.register(modBus);
		MENUS.register(modBus);
		modBus.addListener(GearContent::creative);
	}

	/** Adds every gear item to the Melnevex creative tab. */
	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// Identity comparison on the tab key; only the Melnevex tab receives gear, and every other
		// tab build returns immediately.
		if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
		// Each holder is resolved at tab-build time, after item registration, and the tab order
		// follows the order of all().
		for (DeferredItem<GearItem> item : all()) event.accept(item.get());
	}

	private GearContent() {}

	/**
	 * An item declared above reaches the creative tab only if it is also added here; the list
	 * currently holds all 21 declared items.
	 */
	public static List<DeferredItem<GearItem>> all() {
		return List.of(COPPER_RING, IRON_RING, GOLD_RING, RING_OF_VITALITY, RING_OF_MIGHT, RING_OF_SWIFTNESS,
				RING_OF_FOCUS, RING_OF_WARDING, RING_OF_PRECISION, RAMS_HORN_BAND, VAMPIRES_SIGNET,
				BAND_OF_THE_TIDE, WORLDBREAKER, ECHO_LOOP, OUROBOROS_BAND,
				AMULET_OF_TUFT, AMULET_OF_VIGOR, HEART_OF_THE_MOUNTAIN,
				TRAVELERS_BELT, MINERS_BELT, WARRIORS_BELT);
	}

	/**
	 * GearEffects counts each legendary type once, so two worn copies give one set of bonuses.
	 * Ordinary items stack, e.g. two iron rings add 4 max health. The list matches the items
	 * created with legendary set to true.
	 */
	public static List<DeferredItem<GearItem>> legendaries() {
		return List.of(RAMS_HORN_BAND, VAMPIRES_SIGNET, BAND_OF_THE_TIDE, WORLDBREAKER, ECHO_LOOP,
				OUROBOROS_BAND, HEART_OF_THE_MOUNTAIN);
	}

}
