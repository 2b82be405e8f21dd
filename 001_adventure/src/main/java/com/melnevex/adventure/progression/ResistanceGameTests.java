/*
 * Registers four game tests that check where an entity's resistances come from and what they do:
 * level growth, spent points, worn gear and armour, and effects that resistances block or shorten.
 * Registration takes two steps. Each test function goes into the test-function registry under an
 * id. registerTests then creates a test instance whose function key points back at that same id,
 * so every name in TESTS must match a registered id. Each player test makes a fresh mock player,
 * drives its profile through AdventureProgression and asserts values with near. It removes the
 * player in a finally block, so a failed assertion does not leave it in the level.
 */
package com.melnevex.adventure.progression;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgStats;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.ResistRules;
import com.melnevex.core.resist.Resistances;
import com.melnevex.core.resist.Resisted;
import com.melnevex.core.resist.ResistedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for resistances: from levels, from spent points, from gear and armour, and
 * resisted effects, all read from live mock players in the world.
 */
@EventBusSubscriber(modid = "melnevex_adventure")
public final class ResistanceGameTests {
    /**
     * Structure each test is placed in; fromArmour builds its stone floor inside it at relative
     * coordinates.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Test name to tick limit. Each key must also be registered in registerFunctions under the
     * same id, because registerTests builds the function key from the name. resist_from_armour
     * gets 60 ticks because its last check is polled with succeedWhen rather than made once.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "resist_from_levels", 20,
            "resist_from_points", 20,
            "resist_from_armour", 60,
            "resist_blocks_ailment", 20);

    /**
     * Tolerance for near: resistance and health values are doubles built by multiplying, such as
     * 0.2 per level, so exact equality could fail on rounding.
     */
    private static final double EPS = 1.0e-6;

    private ResistanceGameTests() {}

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // The supplier hands the registry a method reference, which is the function the matching
        // test instance later runs.
        event.register(Registries.TEST_FUNCTION, id("resist_from_levels"), () -> ResistanceGameTests::fromLevels);
        event.register(Registries.TEST_FUNCTION, id("resist_from_points"), () -> ResistanceGameTests::fromPoints);
        event.register(Registries.TEST_FUNCTION, id("resist_from_armour"), () -> ResistanceGameTests::fromArmour);
        event.register(Registries.TEST_FUNCTION, id("resist_blocks_ailment"),
                () -> ResistanceGameTests::blocksAilment);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // One shared environment with no conditions, an empty AllOf, used by all four tests.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("resist"), new TestEnvironmentDefinition.AllOf());
        // Each test gets the pen, its tick limit from TESTS and no rotation.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    /** Level Growth, read from the live entity, at levels 50 and 100. */
    private static void fromLevels(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // Max health before any levelling, so the later differences measure Vitality's growth
            // alone, whatever the mock player's base health is.
            double health = player.getMaxHealth();

            // Level 50 at 0.2 per level gives 10 in each kind, and Vitality grows by the same 10
            // health.
            AdventureProgression.set(player, AdventureProfile.NEW.withXp(AdventureLevels.totalForLevel(50)));
            for (ResistKind kind : ResistKind.VALUES) {
                // Radiation does not grow with the level.
                double want = kind == ResistKind.RADIATION ? 0.0 : 10.0;
                near(helper, Resistances.value(player, kind), want, kind + " at level 50");
            }
            near(helper, player.getMaxHealth() - health, 10.0, "Vitality's growth at level 50");

            // Starts from the current profile rather than NEW and raises XP to the maximum, level
            // 100, where 0.2 × 100 = 20.
            AdventureProgression.set(player, AdventureData.get(player).withXp(AdventureLevels.maxXp()));
            near(helper, Resistances.value(player, ResistKind.MIND), 20.0, "Mind at level 100");
            near(helper, Resistances.value(player, ResistKind.RADIATION), 0.0, "Radiation never grows");
            near(helper, player.getMaxHealth() - health, 20.0, "Vitality's growth at level 100");

            // Nothing was spent to buy that: the growth comes from the level alone.
            helper.assertTrue(AdventureData.get(player).spent() == 0, "Level Growth spent points");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Spending points on resistances: the rank cap, refusals, and the respec. */
    private static void fromPoints(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // The later steps assume level 20 holds 24 points: 10 go to Hex, leaving the 14 that
            // Mind then takes.
            AdventureProgression.set(player, AdventureProfile.NEW.withXp(AdventureLevels.totalForLevel(20)));

            // Ten ranks of Hex, at 2 each, above the growth a level 20 carries with it.
            helper.assertTrue(AdventureProgression.spend(player, deltas(AdventureStat.HEX_RESISTANCE, 10)),
                    "ten ranks of Hex were refused");
            // 0.2 × 20 = 4 from growth plus 2 × 10 = 20 from ranks gives 24.
            near(helper, Resistances.value(player, ResistKind.HEX), 24.0,
                    "Hex after ten ranks at level 20");

            // Hex caps at twenty ranks.
            helper.assertTrue(!AdventureProgression.spend(player, deltas(AdventureStat.HEX_RESISTANCE, 11)),
                    "Hex went past its cap of 20 ranks");

            // Points cannot go into Radiation.
            helper.assertTrue(!AdventureProgression.spend(player, deltas(AdventureStat.RADIATION_RESISTANCE, 1)),
                    "a point went into Radiation");

            // A batch must fit whole: a refusal leaves the points where they were.
            helper.assertTrue(!AdventureProgression.spend(player, deltas(AdventureStat.MIND_RESISTANCE, 15)),
                    "spent 15 of 14 points left");

            // The earlier 11 Hex ranks were refused by the cap, not by points, since 11 is under
            // the 14 left; here all 14 remaining points are spent at once.
            helper.assertTrue(AdventureProgression.spend(player, deltas(AdventureStat.MIND_RESISTANCE, 14)),
                    "the last 14 points were refused");
            // 4 from growth plus 2 × 14 = 28 gives 32.
            near(helper, Resistances.value(player, ResistKind.MIND), 32.0,
                    "Mind after fourteen ranks");

            // A respec refunds the ranks; the level growth stays.
            AdventureProgression.set(player, AdventureData.get(player).respec());
            // Once the ten Hex ranks are refunded, only the 0.2 × 20 = 4 growth remains.
            near(helper, Resistances.value(player, ResistKind.HEX), 0.2 * 20,
                    "Hex after a respec keeps only its growth");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** The gear side: rings and Hearts on a player, and armour on an armour stand. */
    private static void fromArmour(GameTestHelper helper) {
        // A 5 by 5 stone floor, x and z from 3 to 7 around the stand's column at 5, so the stand
        // has a solid block under it.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // An armour stand in gold with leather boots, on the stone floor.
        ArmorStand stand = helper.spawn(EntityTypes.ARMOR_STAND, new BlockPos(5, 1, 5));
        // The stand is the non-player case: its resistances come only from what it wears, checked
        // at the end.
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GOLDEN_HELMET));
        stand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.GOLDEN_CHESTPLATE));
        stand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.GOLDEN_LEGGINGS));
        stand.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));

        // The player checks run straight through, and the player is removed before the stand is
        // polled.
        ServerPlayer player = player(helper);
        try {
            // Two rings, and the same Heart in two slots, which must count once.
            List<ItemStack> gear = RpgData.gear(player);
            // Slots are written directly into the list returned by RpgData.gear; the resistances
            // read afterwards come from applyGearResistances, called once the slots are set.
            gear.set(0, new ItemStack(GearContent.GOLD_RING.get()));
            gear.set(1, new ItemStack(GearContent.COPPER_RING.get()));
            gear.set(10, new ItemStack(GearContent.HEART_OF_THE_MOUNTAIN.get()));
            // Slot 2 repeats the Heart from slot 10; Mind of 10 rather than 20 shows that two
            // identical items count only once.
            gear.set(2, new ItemStack(GearContent.HEART_OF_THE_MOUNTAIN.get()));
            RpgStats.applyGearResistances(player);

            near(helper, Resistances.value(player, ResistKind.HEX), 3.0, "a gold ring's Hex");
            near(helper, Resistances.value(player, ResistKind.SHOCK), 5.0, "a copper ring's Shock");
            near(helper, Resistances.value(player, ResistKind.MIND), 10.0,
                    "two Hearts of the Mountain count once");

            // Emptying the gear takes its resistances off with it.
            for (int i = 0; i < gear.size(); i++) {
                // EMPTY goes into every slot. Hex reading 0 after the next apply shows the call
                // replaces the earlier gear values rather than adding to them.
                gear.set(i, ItemStack.EMPTY);
            }
            RpgStats.applyGearResistances(player);
            near(helper, Resistances.value(player, ResistKind.HEX), 0.0, "Hex after taking the rings off");
        } finally {
            leave(helper, player);
        }

        // succeedWhen runs this check every tick and passes on the first tick where no assertion
        // throws; it fails only if the 60-tick limit runs out.
        helper.succeedWhen(() -> {
            // The armour stand's resistances come from its armour alone.
            near(helper, Resistances.value(stand, ResistKind.HEX), 15.0, "the armour stand's Hex in gold");
            near(helper, Resistances.value(stand, ResistKind.THERMAL), 5.0,
                    "the armour stand's Thermal in leather boots");
        });
    }

    /**
     * Resisted effects and the {@link ResistedEvent}s they post, and a registered test
     * condition checked against Mind.
     */
    private static void blocksAilment(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        Identifier charm = id("test_charm");
        List<ResistedEvent> seen = new ArrayList<>();
        // The event bus is global, so events for any other target are dropped and seen holds only
        // this player's results.
        Consumer<ResistedEvent> listener = event -> {
            if (event.getTarget() == player) {
                seen.add(event);
            }
        };
        // Registered before any effect is applied so the first block is counted; the finally block
        // unregisters it.
        NeoForge.EVENT_BUS.addListener(ResistedEvent.class, listener);
        // Registers a test charm rolled against Mind with 40 as its threshold; the finally block
        // removes it again.
        ResistRules.registerCondition(charm, ResistRule.of(ResistKind.MIND, 40.0));
        try {
            AdventureProgression.set(player, AdventureProfile.NEW.withXp(AdventureLevels.maxXp()));
            // Twenty ranks of Toxin on top of the level 100 growth.
            helper.assertTrue(AdventureProgression.spend(player, deltas(AdventureStat.TOXIN_RESISTANCE, 20)),
                    "twenty ranks of Toxin were refused");
            // 0.2 × 100 + 2 × 20 = 60.
            near(helper, Resistances.value(player, ResistKind.TOXIN), 0.2 * 100 + 2.0 * 20,
                    "Toxin at level 100 with twenty ranks");

            player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
            // At Toxin 60, level I Poison is blocked outright, and exactly one ResistedEvent with
            // a blocked result is expected.
            helper.assertTrue(!player.hasEffect(MobEffects.POISON), "Poison landed through Toxin 60");
            helper.assertTrue(seen.size() == 1 && seen.getFirst().getResult().blocked(),
                    "blocking Poison posted " + seen.size() + " events");

            // Poison II gets through, but shortened by Toxin's 60%.
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
            // Amplifier 1 is not blocked; its 200 ticks are cut by 60%, leaving 80.
            MobEffectInstance poison = player.getEffect(MobEffects.POISON);
            helper.assertTrue(poison != null && poison.getAmplifier() == 1,
                    "Poison II did not land: it is stronger than Toxin 60");
            helper.assertTrue(poison.getDuration() == 80,
                    "Poison II lasts " + poison.getDuration() + " ticks, not 40% of 200");
            helper.assertTrue(seen.size() == 2 && !seen.get(1).getResult().blocked()
                            && seen.get(1).getResult().percent() == 60,
                    "shortening Poison II posted " + seen);

            // An effect the player gives itself is not resisted and posts no event.
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200, 0), player);
            // Passing the player as the effect's source makes it self-given; it keeps its full 200
            // ticks, and seen stays at two.
            MobEffectInstance nausea = player.getEffect(MobEffects.NAUSEA);
            helper.assertTrue(nausea != null && nausea.getDuration() == 200,
                    "a self-given effect was resisted: " + nausea);
            helper.assertTrue(seen.size() == 2, "a self-given effect posted a ResistedEvent");

            // The test charm, a registered condition rolled against Mind 40.
            ResistRule rule = ResistRules.forCondition(charm).orElseThrow();
            // At level 100 Mind is 20, half the rule's 40; the result is resisted by 20%, so 100
            // ticks become 80.
            Resisted weak = Resistances.check(player, rule, 0);
            helper.assertTrue(!weak.blocked() && weak.outcome() == ResistMath.Outcome.RESISTED
                            && weak.percent() == 20,
                    "at Mind 20 the test charm should be resisted 20%, got " + weak);
            helper.assertTrue(weak.ticks(100) == 80,
                    "a 100-tick charm lasts " + weak.ticks(100) + " at Mind 20");

            // 2 × 10 more brings Mind to 40, the rule's threshold, at which amplifier 0 is
            // blocked.
            helper.assertTrue(AdventureProgression.spend(player, deltas(AdventureStat.MIND_RESISTANCE, 10)),
                    "ten ranks of Mind were refused");
            Resisted strong = Resistances.check(player, rule, 0);
            helper.assertTrue(strong.blocked(), "at Mind 40 the test charm should be blocked, got " + strong);
            helper.assertTrue(strong.describe().getContents() instanceof TranslatableContents t
                            && t.getKey().equals("resist.melnevex_core.immune"),
                    "an immune result should read as immune");

            // A level II charm gets through Mind 40.
            helper.assertTrue(!Resistances.check(player, rule, 1).blocked(),
                    "a stronger charm (level II, 50) should get through Mind 40");
        } finally {
            // Cleanup runs even when an assertion throws, so the charm and the listener do not
            // outlive this test.
            ResistRules.unregisterCondition(charm);
            NeoForge.EVENT_BUS.unregister(listener);
            leave(helper, player);
        }
        helper.succeed();
    }

    /** A mock player in the level, starting from a fresh profile. */
    private static ServerPlayer player(GameTestHelper helper) {
        // Resetting to NEW keeps each test from depending on whatever profile the mock player
        // starts with.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AdventureProgression.set(player, AdventureProfile.NEW);
        return player;
    }

    /**
     * Spend request with one entry per stat, indexed by ordinal. All entries are zero except the
     * given stat, so one spend call moves only that stat.
     */
    private static int[] deltas(AdventureStat stat, int ranks) {
        int[] d = new int[AdventureStat.COUNT];
        d[stat.ordinal()] = ranks;
        return d;
    }

    private static void near(GameTestHelper helper, double got, double want, String what) {
        // Locale.ROOT keeps the decimal point a dot in the failure message whatever the server
        // locale.
        helper.assertTrue(Math.abs(got - want) < EPS,
                String.format(java.util.Locale.ROOT, "%s: %.2f, expected %.2f", what, got, want));
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the mock player from the server's player list, so it is not left behind after
        // the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        // All ids share the mod's namespace, so the names in TESTS, the function ids and the
        // environment id line up.
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }
}
