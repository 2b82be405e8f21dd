/*
 * Runs the core's systems end to end on a started launcher, mostly as its player. It covers nerve
 * and tuft values, summons and their commands, conditions with the origins and end reasons they
 * record, illnesses and game rules, payload and game test registration, the dowsing goggles on a
 * built test structure, shipped data files, sleep, and local time on a planet. Most tests drive
 * the game through command text or by ticking the server, then read state back through the core's
 * static helpers. Tests that change the player's hand, language, attributes, blocks or time put
 * them back in finally blocks.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.condition.ConditionGameTests;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.IllnessSystem;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.illness.Route;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.material.Metal;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.core.nerve.NerveSystem;
import com.melnevex.core.team.TeamPayloads;
import com.google.gson.JsonParser;
import com.melnevex.GameTestRun;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The core's jobs, from the launcher's start. */
class CoreJobsLaunchTest {

    /**
     * Every test starts through this helper, and some tests call it more than once.
     */
    private static Launcher launcher() {
        return Launcher.start(false);
    }

    @Test
    void nerveSetIsReadBack() {
        Launcher launcher = launcher();
        // @s targets the launcher's player.
        launcher.run("nerve set @s 40");
        // The expected value is capped at the player's nerve maximum, in case that maximum is
        // below 40.
        assertEquals(Math.min(40f, NerveSystem.max(launcher.player())), NerveSystem.value(launcher.player()), 1e-3);
        assertTrue(launcher.run("nerve").contains("nerve"));
    }

    @Test
    void summonIsListedOrderedDropsNothingAndDismissed() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // The reply is checked by its key: with no summons it names summons.none, and after one it
        // names summons.count.
        assertTrue(launcher.run("melnevex summons").contains("summons.none"));
        var result = com.melnevex.core.bond.Summons.summon(player, net.minecraft.world.entity.EntityTypes.PIG,
                player.level(), player.position(), com.melnevex.core.bond.Summons.Terms.lasting(0));
        var pig = result.summon();
        // If no summon was made, the failure message shows the refusal.
        assertNotNull(pig, String.valueOf(result.refusal()));
        assertTrue(launcher.run("melnevex summons").contains("summons.count"));
        launcher.run("melnevex summons stay");
        // The stay order given by command is read back from the pig itself.
        assertEquals(com.melnevex.core.bond.Summon.Order.Kind.STAY, com.melnevex.core.bond.Summons.order(pig).kind());
        // A drops event posted on the bus for the summon must come back cancelled, so a summon
        // leaves no loot.
        var drops = new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(pig);
        NeoForge.EVENT_BUS.post(drops);
        assertTrue(drops.isCanceled());
        launcher.run("melnevex summons dismiss");
        // Counts are kept per caster UUID, and dismiss must leave none.
        assertEquals(0, com.melnevex.core.bond.Summons.count(player.getUUID()));
    }

    @Test
    void summonsListTheirTimeLeft() {
        Launcher launcher = launcher();
        Language base = Language.getInstance();
        // Replaces only the summons line's text with its third argument, so each listed line
        // prints nothing but the time left.
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return key.equals("commands.melnevex_core.summons.line") ? "%3$s" : base.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return base.has(key);
            }
        });
        try {
            launcher.run("melnevex summon minecraft:pig 30");
            // The 30 given to the summon command must show as 0:30, minutes and two-digit seconds,
            // right after a line break.
            assertTrue(launcher.run("melnevex summons").contains("\n0:30"));
        } finally {
            // Dismisses the pig and restores the language even if the check fails.
            launcher.run("melnevex summons dismiss");
            Language.inject(base);
        }
    }

    @Test
    void aSummonedSheepIsNamedByItsType() {
        Launcher launcher = launcher();
        try {
            // The reply names the summon by its entity type's key, entity.minecraft.sheep.
            String said = launcher.run("melnevex summon minecraft:sheep 45");
            assertTrue(said.contains("entity.minecraft.sheep"), said);
        } finally {
            launcher.run("melnevex summons dismiss");
        }
    }

    @Test
    void conditionLandsAndExpires() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        long now = player.level().getGameTime();
        // The marker is a bane that lasts 5 ticks from the current game time, and apply returns a
        // present Optional when it lands.
        assertTrue(Conditions.apply(player, Condition.of(ConditionGameTests.MARKER, Polarity.BANE,
                Origin.unknown(player), now, 5)).isPresent());
        // Six ticks carry the clock one tick past the condition's end.
        launcher.tick(6);
        assertFalse(Conditions.has(player, ConditionGameTests.MARKER));
        // The end log read at the current game time must hold an EXPIRED entry for the marker.
        assertTrue(ConditionData.get(player).endedAt(player.level().getGameTime()).stream()
                .anyMatch(e -> e.id().equals(ConditionGameTests.MARKER) && e.reason() == EndReason.EXPIRED));
    }

    @Test
    void effectGivenInAScopeRecordsItsOriginAndItsEndIsLogged() {
        Launcher launcher = launcher();
        var level = launcher.server().overworld();
        // A fresh pig is used, so the effects land on a plain mob rather than the player.
        var pig = net.minecraft.world.entity.EntityTypes.PIG.create(level);
        pig.setPos(0.5, 64, 0.5);
        level.addFreshEntity(pig);
        try {
            Origin ability = Origin.ability(Identifier.fromNamespaceAndPath("melnevex_core", "test"), net.minecraft.network.chat.Component.literal("test"), launcher.player());
            // Only effects added inside the scope carry the ability origin, and the pig's poison
            // is added there.
            Conditions.withOrigin(ability, () -> pig.addEffect(new MobEffectInstance(MobEffects.POISON, 5)));
            assertEquals(Origin.Type.ABILITY, Conditions.originOf(pig, MobEffects.POISON).orElseThrow().type());
            // Poison lasting 5 ticks has run out after 6.
            launcher.tick(6);
            assertFalse(pig.hasEffect(MobEffects.POISON));
            pig.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
            // Removing regeneration by hand must log REMOVED, unlike the poison's expiry.
            pig.removeEffect(MobEffects.REGENERATION);
            List<EndReason> ends = ConditionData.get(pig).endedAt(level.getGameTime()).stream().map(e -> e.reason()).toList();
            // The later removal is expected before the earlier expiry.
            assertEquals(List.of(EndReason.REMOVED, EndReason.EXPIRED), ends);
        } finally {
            // Discards the pig even on failure.
            pig.discard();
        }
    }

    @Test
    void illnessCatalogAndRulesRegistered() {
        launcher();
        // The game rule found by its id must be the very object held in the field.
        assertSame(IllnessSystem.NATURAL_ILLNESS, BuiltInRegistries.lookup(Registries.GAME_RULE)
                .getValue(Identifier.fromNamespaceAndPath("melnevex_core", "natural_illness")));
        // Food poisoning must be caught through food, the common cold must spread, and the cold
        // must also have a condition kind.
        assertTrue(Illnesses.get(CoreIllnesses.FOOD_POISONING).orElseThrow().caught(Route.FOOD));
        assertTrue(Illnesses.get(CoreIllnesses.COMMON_COLD).orElseThrow().spreads());
        assertTrue(com.melnevex.core.condition.ConditionKinds.get(CoreIllnesses.COMMON_COLD).isPresent());
        assertSame(com.melnevex.core.environment.CoreEnvironment.REALISTIC_ENVIRONMENT, BuiltInRegistries.lookup(Registries.GAME_RULE)
                .getValue(Identifier.fromNamespaceAndPath("melnevex_core", "realistic_environment")));
    }

    @Test
    void rottenFleshCanGiveFoodPoisoningThatIncubates() {
        ServerPlayer player = launcher().player();
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Each bite is eaten to its end as the server ticks.
        for (int bite = 0; bite < 60 && !Conditions.has(player, CoreIllnesses.FOOD_POISONING); bite++) {
            // Each bite uses a fresh stack, because eating uses up the flesh.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.ROTTEN_FLESH));
            player.startUsingItem(InteractionHand.MAIN_HAND);
            launcher().tick(1);
        }
        // Gives back the held item before the checks.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        Condition ill = Conditions.get(player, CoreIllnesses.FOOD_POISONING).orElseThrow();
        // A fresh illness is hidden and at stage 0 while it incubates.
        assertTrue(ill.hidden() && ill.stage() == 0, ill.toString());
        // The origin must record that an item caused it.
        assertEquals(Origin.Type.ITEM, ill.origin().type());
        // Ends the illness as cured so it does not stay on the player.
        Conditions.end(player, CoreIllnesses.FOOD_POISONING, EndReason.CURED);
    }

    @Test
    void teamPayloadsRegistered() {
        launcher();
        // Both team payload types must be registered.
        assertNotNull(PayloadRegistrar.registration(TeamPayloads.Act.TYPE));
        assertNotNull(PayloadRegistrar.registration(TeamPayloads.View.TYPE));
    }

    @Test
    void gogglesPulseCostsTuftSettlesPulsesAgainAndOutlinesTheOreInReach() {
        Launcher launcher = launcher();
        // The test's ore stands in its own chunk column (the origin on a chunk corner); at a height of 4k + 1
        // the ore at 33 blocks lies in another haze cell than the one at 30.
        GameTestRun.run(launcher, "melnevex_core:goggles_scan_radius", new BlockPos(31200, 101, 31200));
        ServerPlayer player = launcher.player();
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        try {
            // The goggles go in the main hand, where pulse looks for them, as the NO_GOGGLES check
            // after the restore shows.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DowsingGoggles.GOGGLES.get()));
            Tuft.set(player, 50f);
            // A level 2 pulse costs 8, the cost gogglesCostAndReach expects, so 50 drops to 42.
            DowsingGoggles.PulseResult shown = DowsingGoggles.pulse(player, 2);
            assertEquals(DowsingGoggles.Outcome.SHOWN, shown.outcome());
            assertEquals(42f, Tuft.get(player), 1e-3);
            // A second pulse made at once is refused while the lenses settle.
            assertEquals(DowsingGoggles.Outcome.SETTLING, DowsingGoggles.pulse(player, 1).outcome());
            // The lenses settle as the player ticks, and the next pulse is taken.
            launcher.tick(DowsingGoggles.SETTLE_TICKS);
            assertEquals(DowsingGoggles.Outcome.SHOWN, DowsingGoggles.pulse(player, 1).outcome());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
        }
        // With the old item back in hand, the pulse finds no goggles.
        assertEquals(DowsingGoggles.Outcome.NO_GOGGLES, DowsingGoggles.pulse(player, 1).outcome());
    }

    @Test
    void tuftRefillsAtASlowRegenAndUpToTheFull() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        var regen = player.getAttribute(MagicAttributes.TUFT_REGEN);
        double was = regen.getBaseValue();
        try {
            // 0.06 a second adds 0.03 each half second, less than a tenth at a time.
            regen.setBaseValue(0.06);
            Tuft.set(player, 10f);
            launcher.tick(200);
            // 200 ticks are 10 seconds, so 10 + 10 × 0.06 = 10.6, and the tolerance of 0.06 allows
            // two half-second steps either way.
            assertEquals(10.6f, Tuft.get(player), 0.06f);
            regen.setBaseValue(1.0);
            // At 1.0 a second the 0.02 gap closes within 10 ticks, and the value must then equal
            // the maximum exactly, not pass it.
            Tuft.set(player, Tuft.max(player) - 0.02f);
            launcher.tick(10);
            assertEquals(Tuft.max(player), Tuft.get(player));
        } finally {
            // Restores the base regen and refills the tuft whatever happened.
            regen.setBaseValue(was);
            Tuft.fill(player);
        }
    }

    @Test
    void resistAttributesAndGameTestsRegistered() {
        launcher();
        // Each resist kind's attribute holder must be bound.
        for (var kind : com.melnevex.core.resist.ResistKind.VALUES) {
            assertTrue(com.melnevex.core.resist.CoreResist.attribute(kind).isBound(), kind.toString());
        }
        // Two of the core's game test functions must be registered under their ids.
        var tests = BuiltInRegistries.lookup(Registries.TEST_FUNCTION);
        assertNotNull(tests.getValue(Identifier.fromNamespaceAndPath("melnevex_core", "condition_lands_and_expires")));
        assertNotNull(tests.getValue(Identifier.fromNamespaceAndPath("melnevex_core", "cure_on_use")));
    }

    @Test
    void coreShipsTheTreeAndTagsItsCodeReads() throws Exception {
        ServerPlayer player = launcher().player();
        // Reads the rubber tree feature from the classpath and steps into its config object.
        var tree = JsonParser.parseReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(
                "data/melnevex_core/worldgen/configured_feature/rubber_tree.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("config");
        // The trunk and foliage block names in the JSON must equal the registered ids of the
        // rubber log and leaves.
        assertEquals(CoreNature.RUBBER_LOG.getId().toString(), tree.getAsJsonObject("trunk_provider").getAsJsonObject("state").get("Name").getAsString());
        assertEquals(CoreNature.RUBBER_LEAVES.getId().toString(), tree.getAsJsonObject("foliage_provider").getAsJsonObject("state").get("Name").getAsString());

        // With the tags the launcher loads: a rod tunes to the clicked ore's own family, and an empty lens sees every core ore.
        BlockState deepTin = CoreMaterials.TIN.block(Metal.Form.DEEPSLATE_ORE).get().defaultBlockState();
        // Clicking deepslate tin must tune to the whole tin family, not just that one block.
        assertEquals(CoreMaterials.TIN.ores(), com.melnevex.core.material.DowsingTarget.ofBlock(deepTin).orElseThrow().ores());
        // Lead ore must carry the common c:ores tag.
        assertTrue(CoreMaterials.LEAD.block(Metal.Form.ORE).get().defaultBlockState()
                .is(net.minecraft.tags.TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"))));
        // A warm meal settles the nerve.
        launcher().run("nerve set @s 40");
        float before = NerveSystem.value(player);
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Mushroom stew is the meal; one tick is run for eating, and the held item is restored
        // afterwards.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSHROOM_STEW));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        launcher().tick(1);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The nerve value must rise from what it was before the meal.
        assertTrue(NerveSystem.value(player) > before);
    }

    @Test
    void nightsAreNeverSkipped() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        ServerLevel level = player.level();
        long before = level.getGameTime();
        BlockPos head = player.blockPosition();
        BlockState was = level.getBlockState(head);
        try {
            // Night starts at 18_000, and a red bed is placed where the player stands.
            level.setDayTime(18_000);
            level.setBlockAndUpdate(head, Blocks.BED.pick(DyeColor.RED).defaultBlockState());
            AbstractBedBlock bed = (AbstractBedBlock) level.getBlockState(head).getBlock();
            // In startSleepInBed's Either, a present right side means the player lay down.
            assertTrue(player.startSleepInBed(bed, level.getBlockState(head), bed.getBedRule(level, head), head).right().isPresent());
            // The only player sleeps long enough to end the night, yet it goes on at its own pace.
            launcher.tick(120);
            // The time must be 18_000 plus the 120 ticks run, so the clock moved only by ticks.
            assertEquals(18_120, level.getGameTime(), "the night was skipped");
            assertTrue(player.isSleeping(), "the sleeper was woken in the night");
        } finally {
            // Wakes the player, puts back the old block and resets the day time.
            player.stopSleeping();
            level.setBlockAndUpdate(head, was);
            level.setDayTime(before);
        }
        // The lying-down line's text is its raw key.
        assertEquals("time.melnevex_core.no_skip", com.melnevex.core.time.SleepRules.lyingDownLine().getString());
    }

    @Test
    void timeIsLocalOnAPlanet() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        var home = player.position();
        // Creates a planet named clockwork with the argument 4 and keeps the reply.
        String made = launcher.run("hardhoofportals planet clockwork 4");
        // (?s) lets .* span line breaks, so the first melnevex_portals: id anywhere in the reply
        // is kept as the world's id.
        String world = made.replaceAll("(?s).*?(melnevex_portals:[a-z0-9_]+).*", "$1");
        try {
            // The go command's reply must start with Went to, and the creation reply is shown on
            // failure.
            assertTrue(launcher.run("hardhoofportals go " + world).startsWith("Went to"), made);
            String said = launcher.run("melnevex time");
            // On the planet, the time reply must name both the local time and the clock.
            assertTrue(said.contains("time.here") && said.contains("time.clock"), said);
        } finally {
            // Teleports the player back to the saved overworld spot and deletes the planet.
            player.teleportTo(launcher.server().overworld(), home.x, home.y, home.z, java.util.Set.of(), 0, 0, true);
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
