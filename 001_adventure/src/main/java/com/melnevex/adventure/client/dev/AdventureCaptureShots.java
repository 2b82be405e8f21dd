/*
 * Registers named capture shots with ScreenCapture: one whole-view pose sheet per creature,
 * several adventure screens and a HUD shot. Each shot's factory takes the player and writes sample
 * progression, race, skill and Tuft data onto it through sample. It then adds any shot-specific
 * data and returns the screen to capture, or null for the HUD shot. Shots that need more than the
 * base sample, such as resistances or worn gear, overwrite or add to what sample stored, so sample
 * must run first in each factory.
 */
package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.hud.XpFeed;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.client.screen.RaceScreen;
import com.melnevex.adventure.client.screen.SkillsScreen;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.resist.ResistKind;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Capture shots: the adventure screens, one per shot, and a pose sheet per creature. */
public final class AdventureCaptureShots {

	public static void registerAll() {
		// One pose sheet per creature.
		for (Creature<?> creature : Creatures.all()) {
			// Shot names come from each creature's id with a creature_ prefix, and the screen is
			// built from the creature rather than from the player.
			ScreenCapture.registerWhole("creature_" + creature.id(),
					p -> new CreaturePosesScreen(creature));
		}
		ScreenCapture.register("adventure_1_character", p -> {
			sample(p, Race.ELF);
			return new CharacterScreen(null);
		});
		ScreenCapture.register("adventure_1b_character_resist", p -> {
			sample(p, Race.DWARF);
			// Resistance ranks on top of the sample profile, applied so the attributes show them.
			int[] ranks = AdventureData.get(p).ranks();
			ranks[AdventureStat.MIND_RESISTANCE.ordinal()] = 6;
			ranks[AdventureStat.TOXIN_RESISTANCE.ordinal()] = 10;
			ranks[AdventureStat.HEX_RESISTANCE.ordinal()] = 2;
			AdventureProfile profile = new AdventureProfile(
					AdventureLevels.totalForLevel(40) + 900L, ranks);
			p.setData(AdventureData.PROFILE, profile);
			// Applies the new profile's ranks to the player's attributes, after that profile is
			// stored.
			AdventureProgression.applyStats(p, profile);
			// Worn protection as extra modifiers, so the rank and the bonus both show.
			Identifier worn = Identifier.fromNamespaceAndPath("melnevex_adventure", "capture/worn");
			// HEX gets 15 and THERMAL 5 under one shared modifier id, and addOrReplace means
			// running this shot again replaces the bonus instead of stacking it; a kind whose
			// attribute the player lacks is skipped.
			for (ResistKind kind : new ResistKind[] { ResistKind.HEX, ResistKind.THERMAL }) {
				AttributeInstance att = p.getAttribute(kind.attribute());
				if (att != null) {
					att.addOrReplacePermanentModifier(new AttributeModifier(worn,
							kind == ResistKind.HEX ? 15.0 : 5.0,
							AttributeModifier.Operation.ADD_VALUE));
				}
			}
			// Open on the resistances.
			return new CharacterScreen(null).showResistances();
		});
		ScreenCapture.register("adventure_2_race", p -> {
			sample(p, Race.HOOFKIN);
			return new RaceScreen(null);
		});
		ScreenCapture.register("adventure_3_skills", p -> {
			sample(p, Race.DWARF);
			return new SkillsScreen(null);
		});
		ScreenCapture.register("adventure_4_gear", p -> {
			sample(p, Race.HUMAN);
			// Rings in the first slots, one of them left empty.
			GearMenu menu = new GearMenu(9100, p.getInventory());
			ItemStack[] worn = new ItemStack[] {
					new ItemStack(GearContent.RING_OF_VITALITY.get()),
					new ItemStack(GearContent.RING_OF_PRECISION.get()),
					new ItemStack(GearContent.VAMPIRES_SIGNET.get()),
					new ItemStack(GearContent.RING_OF_FOCUS.get()),
					ItemStack.EMPTY,
					new ItemStack(GearContent.RAMS_HORN_BAND.get()),
					new ItemStack(GearContent.GOLD_RING.get())
			};
			// Fills menu slots 0 to 6 in order, and index 4 stays empty to show an open slot.
			for (int i = 0; i < worn.length; i++) {
				menu.slots.get(i).set(worn[i]);
			}
			// An amulet in slot 10.
			menu.slots.get(RpgData.AMULET).set(new ItemStack(GearContent.AMULET_OF_TUFT.get()));
			return new GearScreen(menu, p.getInventory(), Component.translatable("gui.melnevex_adventure.gear"));
		});
		ScreenCapture.registerWhole("adventure_6_hud", p -> {
			sample(p, Race.HOOFKIN);
			// Sample feed entries: xp gains from orbs and kills, then a skill level-up.
			XpFeed.xp(new AdventureNetwork.XpGain(3, "hud.melnevex_adventure.xp.orbs", 0, 0));
			XpFeed.xp(new AdventureNetwork.XpGain(41, "entity.minecraft.zombie", 12, 0));
			XpFeed.xp(new AdventureNetwork.XpGain(188, "entity.minecraft.skeleton", 17, 1));
			XpFeed.skill(new AdventureNetwork.SkillUp(Skill.COMBAT.ordinal(), 9));
			// No screen: the feed draws over the game view.
			return null;
		});
	}

	/** A level-23 adventurer of {@code race} with sample skills and Tuft. */
	private static void sample(Player p, Race race) {
		// Stats not listed here keep rank 0, as do skills not listed below.
		int[] ranks = new int[AdventureStat.COUNT];
		ranks[AdventureStat.VITALITY.ordinal()] = 8;
		ranks[AdventureStat.MIGHT.ordinal()] = 6;
		ranks[AdventureStat.AGILITY.ordinal()] = 4;
		ranks[AdventureStat.FOCUS.ordinal()] = 5;
		ranks[AdventureStat.PRECISION.ordinal()] = 3;
		// Experience is the level-23 total plus 180, so the profile sits 180 past that mark.
		p.setData(AdventureData.PROFILE, new AdventureProfile(
				AdventureLevels.totalForLevel(23) + 180L, ranks));
		long[] skills = new long[Skill.COUNT];
		skills[Skill.COMBAT.ordinal()] = Skill.totalForLevel(12) + 300L;
		skills[Skill.ARCHERY.ordinal()] = Skill.totalForLevel(4) + 90L;
		// Each skill total is built the same way, from a level's total plus extra; foraging sits
		// exactly on its level-6 total.
		skills[Skill.MINING.ordinal()] = Skill.totalForLevel(27) + 1_200L;
		skills[Skill.FORAGING.ordinal()] = Skill.totalForLevel(6);
		skills[Skill.FARMING.ordinal()] = Skill.totalForLevel(2) + 40L;
		skills[Skill.ARCANA.ordinal()] = Skill.totalForLevel(9) + 500L;
		// The last RpgState value is the current game time plus 180 ticks.
		p.setData(RpgData.RPG, new RpgState(race.id(), skills, p.level().getGameTime() + 180L));
		p.setData(Tuft.ATTACHMENT, 34.0F);
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private AdventureCaptureShots() {
	}
}
