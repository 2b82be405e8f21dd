/*
 * Starts the server launcher before each test and resets the player's RPG state to RpgState.NEW.
 * The tests then cover race abilities and cooldowns, gear slots, summons and bonds, the magic
 * bridge to arcana, creature attributes and spawn rules, mob scaling and kill XP, crits and
 * lifesteal, skill XP from broken blocks, and doubled foraging drops. Some cases run registered
 * game tests through GameTestRun at separate far positions. Others post damage or block events to
 * the live server and read the results back through RpgData, AdventureData and attributes. Tests
 * that change player attributes, health or world state undo it in finally blocks.
 */
package com.melnevex.adventure.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;
import com.melnevex.adventure.MelneVexAdventure;
import com.melnevex.adventure.client.AdventureClient;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.mob.Emberkin;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.creature.mob.HollowThrall;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.WornItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Races, gear, summons and the magic bridge of the adventure mod, after the launcher's start. */
class AdventureRpgLauncherTest {

    private Launcher launcher;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // A fresh launcher start is requested before every test.
        launcher = Launcher.start(false);
        player = launcher.player();
        // Only the RPG state is reset, not AdventureData XP, so the XP checks below compare before
        // and after values rather than absolute totals.
        player.setData(RpgData.RPG, RpgState.NEW);
    }

    @Test
    void theRaceAbilityRunsOnceThenWaitsForItsCooldown() {
        // The dwarf's ability is the one checked through the resistance effect.
        player.setData(RpgData.RPG, RpgState.NEW.withRace(Race.DWARF));
        // The first use is expected to grant resistance and set the cooldown.
        RaceAbilities.use(player);
        assertTrue(player.hasEffect(MobEffects.RESISTANCE), "stoneskin did not take");
        long readyAt = RpgData.rpg(player).abilityReadyAt();
        // The ready time is the current game time plus the race's cooldown in seconds times 20
        // ticks per second.
        assertEquals(player.level().getGameTime() + Race.DWARF.cooldownSeconds() * 20L, readyAt);
        // The effect is removed so a second run would show. Inside the cooldown it must not come
        // back.
        player.removeEffect(MobEffects.RESISTANCE);
        RaceAbilities.use(player);
        assertFalse(player.hasEffect(MobEffects.RESISTANCE), "the ability ran again during its cooldown");
    }

    @Test
    void theElfsBlinkLandsStandingShortOfWallsAndARefusalCostsNothing() {
        int x = 5000;
        // x grows by 100 before each run, so the three tests run at 5100, 5200 and 5300, well
        // apart.
        for (String test : List.of("blink_stops_before_wall", "blink_avoids_low_gap", "blink_refused_costs_nothing")) {
            GameTestRun.run(launcher, "melnevex_adventure:" + test, new BlockPos(x += 100, 100, 5000));
        }
    }

    @Test
    void gearAndArmourResistAndToxinBlocksPoisonAsTheShippedDataMapsSay() {
        // These runs are placed at 6000 and 6100 on x, away from the blink tests' spots.
        GameTestRun.run(launcher, "melnevex_adventure:resist_from_armour", new BlockPos(6000, 100, 5000));
        GameTestRun.run(launcher, "melnevex_adventure:resist_blocks_ailment", new BlockPos(6100, 100, 5000));
    }

    @Test
    void bodiesRiseByBodyPlanAndTheModsSummonsGoatsAndIronGolemsNever() {
        // The forms follow the tags adventure ships, as the launcher loads them.
        GameTestRun.run(launcher, "melnevex_adventure:summon_remains_rise_by_body_plan", new BlockPos(5500, 100, 5000));
        // No creature of the SUMMONED kind may have a raised form.
        for (Creature<?> creature : Creatures.all()) {
            if (creature.kind() == Creature.Kind.SUMMONED) {
                assertNull(Summons.raisedForm(creature.type()), creature.id() + " would rise");
            }
        }
    }

    @Test
    void theGearMenuTakesOnlyItsKindInEachWornSlot() {
        // A server-side menu with container id 1 over the player's inventory. The gear slots come
        // first, then 36 inventory slots.
        GearMenu menu = GearMenu.server(1, player.getInventory(), player);
        assertEquals(RpgData.GEAR_SLOTS + 36, menu.slots.size());
        ItemStack ring = new ItemStack(GearContent.COPPER_RING.get());
        assertTrue(menu.getSlot(0).mayPlace(ring));
        // Slot 0 takes a ring, but the AMULET slot refuses it.
        assertFalse(menu.getSlot(RpgData.AMULET).mayPlace(ring));
        menu.getSlot(0).set(ring);
        // Setting the menu slot writes through to RpgData.gear, and WornItems then reports exactly
        // one non-empty worn stack.
        assertTrue(RpgData.gear(player).get(0).is(GearContent.COPPER_RING.get()));
        assertEquals(1, WornItems.get().worn(player).stream().filter(s -> !s.isEmpty()).count());
        // Slot 0 is emptied again so the ring is not left worn.
        menu.getSlot(0).set(ItemStack.EMPTY);
    }

    @Test
    void theMagicBridgeReadsArcanaAsCasterLevelAndPaysArcanaForSpending() {
        // A new RPG state reads as caster level 0.
        assertEquals(0, CasterProgress.get().level(player));
        CasterProgress.get().spent(player, 4.6F);
        // Spending 4.6 is paid as 5 arcana XP.
        assertEquals(5, RpgData.rpg(player).xp(Skill.ARCANA));
    }

    @Test
    void raisedSummonsEndAtDawnAndFoldSummonsDoNot() {
        HollowThrall thrall = Creatures.HOLLOW_THRALL.type().create(player.level());
        Emberkin emberkin = Creatures.EMBERKIN.type().create(player.level());
        // The same Summon request is given to both creatures, so any difference in their terms
        // comes from the creature type.
        Summon asked = new Summon(0L, 100L, false, Summon.Away.CRUMBLE, Summon.Order.FOLLOW);
        assertTrue(thrall.terms(asked).untilDawn());
        assertFalse(emberkin.terms(asked).untilDawn());
        // The emberkin is fire immune.
        assertTrue(emberkin.fireImmune());
    }

    @Test
    void withTheClientTheAdventureClientIsConstructed() {
        // A second launcher, started with the client, lets the client-side setup and key handling
        // be checked.
        Launcher client = Launcher.start(true);
        assertTrue(client.instances(MelneVexAdventure.MOD_ID).stream().anyMatch(AdventureClient.class::isInstance),
                client.problems().toString());
        assertTrue(RadialMenu.entries().stream().anyMatch(e -> e.id().equals("melnevex_adventure:character")));
        // The ability key asks the server to use the race ability (only with no screen open).
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        AdventureKeys.ABILITY.click();
        // One tick lets the key click become a UseAbility packet in the sent list.
        client.tick(1);
        assertTrue(ClientPacketDistributor.sent().stream().anyMatch(AdventureNetwork.UseAbility.class::isInstance));
    }

    @Test
    void everyWildCreatureGetsAttributesAndASpawnRule() {
        for (Creature<?> creature : Creatures.all()) {
            assertTrue(DefaultAttributes.hasSupplier(creature.type()), creature.id() + " has no attributes");
            // A placement other than NO_RESTRICTIONS must hold exactly for the creatures that are
            // not SUMMONED.
            assertEquals(creature.kind() != Creature.Kind.SUMMONED, SpawnPlacements.getPlacementType(creature.type()) != SpawnPlacementTypes.NO_RESTRICTIONS,
                    creature.id() + ": wild creatures, and only they, spawn naturally");
        }
    }

    @Test
    void monstersAreScaledAsTheyJoinAndKillsPayXp() {
        Zombie zombie = EntityTypes.ZOMBIE.create(player.level());
        // Placed 900 blocks out on x, the zombie must be scaled to level 3 or more when it joins
        // the level.
        zombie.setPos(900.5, 64, 0.5);
        player.level().addFreshEntity(zombie);
        assertTrue(RpgData.mob(zombie).level() >= 3, "a zombie 900 blocks out was not scaled: " + RpgData.mob(zombie));
        // Killed by the player: its death is posted, and the kill pays by the zombie's level.
        long unpaid = AdventureData.get(player).xp();
        zombie.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 1000.0F);
        // Item drops within 2 blocks of the body are discarded.
        player.level().getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(2)).forEach(ItemEntity::discard);
        assertTrue(zombie.isRemoved(), "the zombie did not die");
        // The payment must equal killXp of the zombie's max health and its MobInfo.
        assertEquals(unpaid + MobScaling.killXp(zombie.getMaxHealth(), RpgData.mob(zombie)), AdventureData.get(player).xp());

        Meerkat meerkat = Creatures.MEERKAT.type().create(player.level());
        meerkat.setPos(4.5, 64, 4.5);
        player.level().addFreshEntity(meerkat);
        long before = AdventureData.get(player).xp();
        meerkat.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 1000.0F);
        player.level().getEntitiesOfClass(ItemEntity.class, meerkat.getBoundingBox().inflate(2)).forEach(ItemEntity::discard);
        // An unscaled kill pays a quarter of its health.
        assertEquals(before + Math.max(1, Math.round(meerkat.getMaxHealth() / 4f)), AdventureData.get(player).xp());
    }

    @Test
    void everyCreatureSummonFamiliarBlinkAndResistanceGameTestIsRegistered() {
        // Only game tests in the adventure namespace are counted.
        List<Identifier> tests = launcher.gameTests().keySet().stream().filter(k -> k.getNamespace().equals(MelneVexAdventure.MOD_ID)).toList();
        for (Creature<?> creature : Creatures.all()) {
            // Each creature needs a game test named creature_ followed by its id.
            assertTrue(tests.contains(id("creature_" + creature.id())), creature.id());
        }
        for (String name : new String[] {"seabunny_bucket", "meerkats_take_cover", "familiar_lampwisp_lights_and_clears",
                "familiar_tallymite_gathers_for_its_caster"}) {
            assertTrue(tests.contains(id(name)), name + " is not registered");
        }
        assertTrue(tests.stream().anyMatch(k -> k.getPath().startsWith("summon_")), "no summon tests");
        // At least 20 adventure tests are needed beyond the one per creature.
        assertTrue(tests.size() >= Creatures.all().size() + 20, "only " + tests.size() + " adventure tests");
    }

    /**
     * Builds an id in the adventure mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MelneVexAdventure.MOD_ID, path);
    }

    @Test
    void aSummonedThrallFollowsItsCasterAndHoldsAPostWhenTold() {
        var result = com.melnevex.core.bond.Summons.summon(player, Creatures.HOLLOW_THRALL.type(), player.level(),
                player.position().add(2, 0, 0), com.melnevex.core.bond.Summons.Terms.lasting(0));
        // On refusal, the failure message carries the summon result's refusal reason.
        assertTrue(result.ok(), "the summon was refused: " + result.refusal());
        HollowThrall thrall = (HollowThrall) result.summon();
        // The summoned thrall reports the player as its caster and carries both the follow goal
        // and the hold-post goal.
        assertEquals(player, thrall.caster());
        assertTrue(thrall.goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.getGoal() instanceof com.melnevex.adventure.creature.goal.FollowCasterGoal));
        assertTrue(thrall.goalSelector.getAvailableGoals().stream()
                .anyMatch(g -> g.getGoal() instanceof com.melnevex.adventure.creature.goal.HoldPostGoal));
        // A stay order at the thrall's own block is accepted and read back as STAY.
        assertTrue(com.melnevex.core.bond.Summons.command(thrall, Summon.Order.stay(thrall.blockPosition())));
        assertEquals(Summon.Order.Kind.STAY, com.melnevex.core.bond.Summons.order(thrall).kind());
        com.melnevex.core.bond.Summons.dismiss(thrall);
        // Dismissing the thrall removes it.
        assertTrue(thrall.isRemoved());
    }

    @Test
    void aSummonBoundAgainHasAFullMinuteWhenItsBondIsNextLost() {
        // Born of an egg, away from the player: a thrall that answers to no one.
        HollowThrall thrall = Creatures.HOLLOW_THRALL.type().create(player.level());
        // The thrall is placed far from the player and with no bond.
        thrall.setPos(300.5, 64, 300.5);
        player.level().addFreshEntity(thrall);
        try {
            // Unbound for most of a minute, bound again, then unbound for a quarter of a minute.
            launcher.tick(50 * 20);
            assertFalse(thrall.isRemoved(), "the thrall faded before its minute");
            com.melnevex.core.bond.Bonds.bind(thrall, player, com.melnevex.core.bond.BondKinds.SUMMON);
            launcher.tick(20);
            com.melnevex.core.bond.Bonds.release(thrall);
            launcher.tick(15 * 20);
            assertFalse(thrall.isRemoved(), "the thrall faded a quarter of a minute after losing its bond");
        } finally {
            thrall.discard();
        }
    }

    @Test
    void aRaceBonusLoadedOnAnAttributeThatIsNotSyncedIsClearedWhenTheRaceIsApplied() {
        // As if loaded with the player: a race modifier on an attribute the client is not sent.
        var resistance = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        // applyAll must clear a modifier with exactly this id.
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_adventure", "race/minecraft_knockback_resistance/add_value");
        resistance.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                id, 0.5, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        try {
            RpgStats.applyAll(player);
            // After applyAll, the old modifier must be gone.
            assertNull(resistance.getModifier(id), "an old race bonus outlived the race's reinstall");
        } finally {
            // Removes the modifier even if the assertion fails.
            resistance.removeModifier(id);
        }
    }

    @Test
    void critsMultiplyAPlayersBlowsAndLifestealHealsFromThem() {
        Meerkat target = Creatures.MEERKAT.type().create(player.level());
        player.level().addFreshEntity(target);
        var blow = player.level().damageSources().playerAttack(player);
        // A crit chance of 1 makes every hit crit, and a crit damage of 0.5 adds half: 4 becomes
        // 6. Lifesteal of 0.5 heals half of the 6 dealt, 3.
        player.getAttribute(AdventureAttributes.CRIT_CHANCE).setBaseValue(1.0);
        player.getAttribute(AdventureAttributes.CRIT_DAMAGE).setBaseValue(0.5);
        player.getAttribute(AdventureAttributes.LIFESTEAL).setBaseValue(0.5);
        // Health 10 leaves room below the maximum, so the heal from 10 to 13 shows.
        player.setHealth(10.0F);
        float health = target.getHealth();
        try {
            // The hit posts its own damage events: the crit makes 4 into 6, and half of what was dealt heals.
            assertTrue(target.hurtServer(player.level(), blow, 4.0F));
            assertEquals(health - 6.0F, target.getHealth(), 1e-4);
            assertEquals(13.0F, player.getHealth(), 1e-4);
        } finally {
            // The attribute base values, health and target are restored even if an assertion
            // fails.
            player.getAttribute(AdventureAttributes.CRIT_CHANCE).setBaseValue(0.05);
            player.getAttribute(AdventureAttributes.CRIT_DAMAGE).setBaseValue(0.5);
            player.getAttribute(AdventureAttributes.LIFESTEAL).setBaseValue(0.0);
            player.setHealth(player.getMaxHealth());
            target.discard();
        }
    }

    @Test
    void choppingALogPaysForagingAndMiningADiamondOrePaysMining() {
        // The ore sits directly above the log, far from the other tests' positions.
        BlockPos log = new BlockPos(6000, 64, 6000), ore = log.above();
        // Flag 3 updates neighbours and sends the change to clients.
        player.level().setBlock(log, net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState(), 3);
        player.level().setBlock(ore, net.minecraft.world.level.block.Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        // Breaking through the player's game mode is what pays skill XP here.
        assertTrue(player.gameMode.destroyBlock(log) && player.gameMode.destroyBlock(ore));
        // Drops within 3 blocks of the log are discarded.
        player.level().getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(log).inflate(3)).forEach(ItemEntity::discard);
        // The log pays 3 foraging XP and the diamond ore pays 50 mining XP.
        assertEquals(3, RpgData.rpg(player).xp(Skill.FORAGING));
        assertEquals(50, RpgData.rpg(player).xp(Skill.MINING));
    }

    @Test
    void aWonForagingRollDoublesALogsDrop() {
        // The log's own item places the log, as in the game.
        BlockItem logItem = new BlockItem(Blocks.OAK_LOG, new Item.Properties());
        // Foraging XP is set to the total for its top level, where half the rolls win.
        player.setData(RpgData.RPG, RpgState.NEW.plusSkill(Skill.FORAGING, Skill.totalForLevel(Skill.MAX_LEVEL)));
        // This spot is two blocks from the log used in the chopping test.
        BlockPos log = new BlockPos(6000, 64, 6002);
        try {
            // At the top level half the rolls are won, so one of 64 breaks doubles its log.
            boolean doubled = false;
            // At most 64 tries. At even odds, the chance of losing every one is 1 in 2^64.
            for (int i = 0; i < 64 && !doubled; i++) {
                // The drop list is a mutable ArrayList so the event's handlers can add to it.
                List<ItemEntity> drops = new ArrayList<>(List.of(
                        new ItemEntity(player.level(), log.getX(), log.getY(), log.getZ(), new ItemStack(logItem))));
                // Posting BlockDropsEvent directly runs the drop handlers without breaking a
                // block.
                NeoForge.EVENT_BUS.post(new BlockDropsEvent(player.level(), log, Blocks.OAK_LOG.defaultBlockState(), drops, player));
                // Two log entities in the list mean the roll was won.
                doubled = drops.stream().filter(e -> e.getItem().is(logItem)).count() == 2;
            }
            assertTrue(doubled, "no won Foraging roll doubled the log");
        } finally {
            // Removes the OAK_LOG entry from Item.BY_BLOCK once the loop is done, even if it
            // failed.
            Item.BY_BLOCK.remove(Blocks.OAK_LOG);
        }
    }
}
