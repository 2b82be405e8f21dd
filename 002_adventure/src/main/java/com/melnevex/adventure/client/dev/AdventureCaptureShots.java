package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.hud.XpFeed;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.client.screen.RaceScreen;
import com.melnevex.adventure.client.screen.RuneDeskScreen;
import com.melnevex.adventure.client.screen.SkillsScreen;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.magic.Glyph;
import com.melnevex.adventure.magic.MagicContent;
import com.melnevex.adventure.magic.RuneDeskMenu;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.dev.ScreenCapture;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Melnevex Adventure's named screenshot shots for {@link ScreenCapture}.
 *
 * Each shot first loads sample state into the player's attachments and only then constructs its
 * screen, since the screens read that state when they are built.
 */
public final class AdventureCaptureShots {

	/**
	 * Every shot reads the player's attachments, and the sample state is written inside each
	 * lambda, so whichever shot runs last leaves its values on the player.
	 */
	public static void registerAll() {
		// One shot per creature, showing all its poses.
		for (Creature<?> creature : Creatures.all()) {
			// Registered as a whole-window shot, since the poses screen fills the full window.
			ScreenCapture.registerWhole("creature_" + creature.id(), player -> new CreaturePosesScreen(creature));
		}

		ScreenCapture.register("adventure_1_character", player -> {
			sample(player, Race.ELF);
			// A null argument is passed where a parent screen would usually go.
			return new CharacterScreen(null);
		});

		ScreenCapture.register("adventure_2_race", player -> {
			sample(player, Race.HOOFKIN);
			return new RaceScreen(null);
		});

		ScreenCapture.register("adventure_3_skills", player -> {
			sample(player, Race.DWARF);
			return new SkillsScreen(null);
		});

		// Gear: six rings in the first seven slots (one left empty), an amulet in slot 10.
		ScreenCapture.register("adventure_4_gear", player -> {
			sample(player, Race.HUMAN);
			// The container ids 9100 to 9103 are kept distinct per shot.
			GearMenu menu = new GearMenu(9100, player.getInventory());
			ItemStack[] worn = new ItemStack[] {
					new ItemStack(GearContent.RING_OF_VITALITY.get()),
					new ItemStack(GearContent.RING_OF_PRECISION.get()),
					new ItemStack(GearContent.VAMPIRES_SIGNET.get()),
					new ItemStack(GearContent.RING_OF_FOCUS.get()),
					ItemStack.EMPTY,
					new ItemStack(GearContent.RAMS_HORN_BAND.get()),
					new ItemStack(GearContent.GOLD_RING.get()),
			};
			// Slot i takes worn[i]; the EMPTY entry clears slot 4, so that slot shows as empty.
			for (int i = 0; i < worn.length; i++) {
				menu.slots.get(i).set(worn[i]);
			}
			// Slot 10 is set directly and skips slots 7 to 9, which stay as the menu built them.
			menu.slots.get(10).set(new ItemStack(GearContent.AMULET_OF_TUFT.get()));
			return new GearScreen(menu, player.getInventory(), Component.translatable("gui.melnevex_adventure.gear"));
		});

		// Rune desk with a wand and seven Tuft shards.
		ScreenCapture.register("adventure_5_rune_desk", player -> {
			sample(player, Race.ELF);
			RuneDeskMenu menu = new RuneDeskMenu(9101, player.getInventory());
			menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
			// A stack of seven shards, which the comment above relies on.
			menu.slots.get(1).set(new ItemStack(MagicContent.TUFT_SHARD.get(), 7));
			return new RuneDeskScreen(menu, player.getInventory(),
					Component.translatable("block.melnevex_adventure.rune_desk"));
		});

		// Rune desk with a wand and an eight-glyph draft.
		ScreenCapture.register("adventure_5b_rune_desk_long", player -> {
			sample(player, Race.ELF);
			RuneDeskMenu menu = new RuneDeskMenu(9102, player.getInventory());
			menu.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
			return new RuneDeskScreen(menu, player.getInventory(),
					Component.translatable("block.melnevex_adventure.rune_desk"))
					.draft(Glyph.BURST, Glyph.WIDEN, Glyph.HARM, Glyph.AMPLIFY,
							Glyph.AMPLIFY, Glyph.FREEZE, Glyph.EXTEND, Glyph.PUSH);
		});

		// Rune desk with nothing in it and an empty draft.
		ScreenCapture.register("adventure_5c_rune_desk_empty", player -> {
			sample(player, Race.ELF);
			// Calling draft with no glyphs gives the empty draft shown.
			return new RuneDeskScreen(new RuneDeskMenu(9103, player.getInventory()), player.getInventory(),
					Component.translatable("block.melnevex_adventure.rune_desk")).draft();
		});

		// HUD only: a few XP gains and a skill level-up, no screen.
		ScreenCapture.registerWhole("adventure_6_hud", player -> {
			sample(player, Race.HOOFKIN);
			// Arguments go in the XpGain order: the amount, a translation key for the source, then
			// two further ints. The feed is filled directly and no network message is sent.
			XpFeed.xp(new AdventureNetwork.XpGain(3, "hud.melnevex_adventure.xp.orbs", 0, 0));
			XpFeed.xp(new AdventureNetwork.XpGain(41, "entity.minecraft.zombie", 12, 0));
			XpFeed.xp(new AdventureNetwork.XpGain(188, "entity.minecraft.skeleton", 17, 1));
			XpFeed.skill(new AdventureNetwork.SkillUp(Skill.COMBAT.ordinal(), 9));
			// A null screen means only the HUD appears in the capture.
			return null;
		});
	}

	/** Fills the player's progression attachments with sample values for the given race. */
	private static void sample(Player player, Race race) {
		// Any stat not set here stays at rank 0.
		int[] ranks = new int[AdventureStat.COUNT];
		ranks[AdventureStat.VITALITY.ordinal()] = 8;
		ranks[AdventureStat.MIGHT.ordinal()] = 6;
		ranks[AdventureStat.AGILITY.ordinal()] = 4;
		ranks[AdventureStat.FOCUS.ordinal()] = 5;
		ranks[AdventureStat.PRECISION.ordinal()] = 3;
		// Total XP is level 23's threshold plus 180, so the shot lands part-way into level 23.
		player.setData(AdventureData.PROFILE,
				new AdventureProfile(AdventureLevels.totalForLevel(23) + 180L, ranks));

		long[] skills = new long[Skill.COUNT];
		// Each skill is stored as total XP, as the threshold for a level plus a partial amount.
		// Foraging sits exactly on its threshold.
		skills[Skill.COMBAT.ordinal()] = Skill.totalForLevel(12) + 300L;
		skills[Skill.ARCHERY.ordinal()] = Skill.totalForLevel(4) + 90L;
		skills[Skill.MINING.ordinal()] = Skill.totalForLevel(27) + 1200L;
		skills[Skill.FORAGING.ordinal()] = Skill.totalForLevel(6);
		skills[Skill.FARMING.ordinal()] = Skill.totalForLevel(2) + 40L;
		skills[Skill.ARCANA.ordinal()] = Skill.totalForLevel(9) + 500L;
		// Game-time stamp 180 ticks ahead of now.
		player.setData(RpgData.RPG, new RpgState(race.id(), skills,
				player.level().getGameTime() + 180L));
		player.setData(RpgData.TUFT, 34.0f);
	}

	private AdventureCaptureShots() {}
}
