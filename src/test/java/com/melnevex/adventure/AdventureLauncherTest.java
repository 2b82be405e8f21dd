/*
 * Starts the server launcher without a client before each test, gives its player permission level
 * 4, and sets the player's adventure profile to zero XP with everything respecced. Each test then
 * drives the adventure mod through chat commands run by the launcher, or through direct calls, and
 * reads the result back through AdventureData and RpgData. The tests cover registration of
 * creatures and content, the xp, level and respec commands and their permission gate, point
 * spending against max health, the race lock, XP grants and the channelling of vanilla levels.
 */
package com.melnevex.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.dim.AdventureChunkGenerators;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.RpgState;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The adventure mod started by the launcher: its entry, its commands and the payload jobs behind its screens. */
class AdventureLauncherTest {

    /**
     * Both fields are set again by start() before every test.
     */
    private Launcher launcher;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        launcher = Launcher.start(false);
        player = launcher.player();
        // Level 4 lets the /adventure commands run. adventureCommandsNeedGamemasterPermission
        // lowers it and then puts it back.
        player.setPermissionLevel(4);
        // Zero XP followed by respec gives each test a profile with no level and no spent points,
        // whatever an earlier test left on the player.
        AdventureProgression.set(player, AdventureData.get(player).withXp(0).respec());
    }

    @Test
    void theEntryRegistersEveryCreatureAndTheBackroomsGenerator() {
        // Any launcher problem that names the adventure package fails the test, and the message
        // prints the whole list.
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains("com.melnevex.adventure")), launcher.problems().toString());
        assertTrue(launcher.mod(MelneVexAdventure.MOD_ID) != null, "the adventure mod was not loaded");
        // The count is pinned at 14, so adding or dropping a creature in Creatures.all() must also
        // change this number.
        assertEquals(14, Creatures.all().size());
        for (Creature<?> creature : Creatures.all()) {
            assertTrue(creature.holder().isBound(), creature.id() + " has no entity type");
        }
        assertTrue(AdventureChunkGenerators.BACKROOMS.isBound());
        assertTrue(AdventureItems.THE_SLUMBER_PARTY.isBound());
        assertTrue(GearContent.all().stream().allMatch(DeferredHolder::isBound));
        assertTrue(BackroomsContent.STAIRS.isBound());
    }

    @Test
    void adventureCommandsSetXpLevelAndRespec() {
        launcher.run("/adventure xp @s 100");
        assertEquals(100, AdventureData.get(player).xp());
        launcher.run("/adventure level @s 10");
        assertEquals(10, AdventureData.get(player).level());
        // The spend array has one slot per stat, indexed by the stat's ordinal. Only vitality gets
        // points here.
        int[] spend = new int[AdventureStat.COUNT];
        spend[AdventureStat.VITALITY.ordinal()] = 3;
        // At level 10 there are points to cover these 3 vitality ranks, so the spend succeeds
        // before the respec.
        assertTrue(AdventureProgression.spend(player, spend));
        launcher.run("/adventure respec @s");
        // Respec gives back every spent point but keeps the XP, so the level stays 10.
        assertEquals(0, AdventureData.get(player).spent());
        assertEquals(10, AdventureData.get(player).level());
    }

    @Test
    void adventureCommandsNeedGamemasterPermission() {
        player.setPermissionLevel(0);
        try {
            launcher.run("/adventure xp @s 500");
            // With permission level 0 the command is refused, and XP stays at the 0 that start()
            // set.
            assertEquals(0, AdventureData.get(player).xp());
        } finally {
            // Permission level 4 is restored even when the assertion throws.
            player.setPermissionLevel(4);
        }
    }

    @Test
    void spendingPointsRaisesTheStatAndItsAttribute() {
        // XP up to the total for level 5 supplies points to spend, since start() left none.
        AdventureProgression.set(player, AdventureData.get(player).withXp(AdventureLevels.totalForLevel(5)));
        double before = player.getMaxHealth();
        int[] spend = new int[AdventureStat.COUNT];
        spend[AdventureStat.VITALITY.ordinal()] = 2;
        assertTrue(AdventureProgression.spend(player, spend));
        assertEquals(2, AdventureData.get(player).rank(AdventureStat.VITALITY));
        assertTrue(player.getMaxHealth() > before, "vitality did not raise max health");
        // 100 vitality ranks is more than level 5 earns, so spend returns false.
        spend[AdventureStat.VITALITY.ordinal()] = 100;
        assertFalse(AdventureProgression.spend(player, spend));
    }

    @Test
    void aRaceIsChosenFreelyButLockedFromLevelFive() {
        // RpgState.NEW clears any earlier race, so the first choice goes through.
        player.setData(RpgData.RPG, RpgState.NEW);
        RpgEvents.chooseRace(player, Race.DWARF.id());
        assertEquals(Race.DWARF, RpgData.rpg(player).raceOrNull());
        // Reaching the XP total for Race.LOCK_LEVEL locks the race: the later choice of elf is
        // ignored and the dwarf stays.
        AdventureProgression.set(player, AdventureData.get(player).withXp(AdventureLevels.totalForLevel(Race.LOCK_LEVEL)));
        RpgEvents.chooseRace(player, Race.ELF.id());
        assertEquals(Race.DWARF, RpgData.rpg(player).raceOrNull());
    }

    @Test
    void xpGrantsTakeTheHumanBonusAndIgnoreNothing() {
        player.setData(RpgData.RPG, RpgData.rpg(player).withRace(Race.HUMAN));
        RpgEvents.grantXp(player, 10, "hud.melnevex_adventure.xp.ore", 0, 0);
        // For a human, a grant of 10 lands as 11.
        assertEquals(11, AdventureData.get(player).xp());
        // A negative grant leaves XP at 11.
        RpgEvents.grantXp(player, -5, "hud.melnevex_adventure.xp.ore", 0, 0);
        assertEquals(11, AdventureData.get(player).xp());
    }

    @Test
    void channellingTradesVanillaLevelsForAdventureXp() {
        // Twenty vanilla levels are available to draw from, and channelling 5 of them must leave
        // 15.
        player.experienceLevel = 20;
        long gained = AdventureProgression.channel(player, 5);
        assertEquals(AdventureLevels.channelValue(20, 5), gained);
        assertEquals(15, player.experienceLevel);
        // start() zeroed the adventure XP, so the gained amount is also the new total.
        assertEquals(gained, AdventureData.get(player).xp());
        // Resets vanilla levels so the player is not left at 15.
        player.experienceLevel = 0;
    }
}
