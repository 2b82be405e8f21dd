/*
 * Registers nine Witchery game tests with NeoForge and holds the scene helpers they share. At
 * class load a static block records each test name with a 40-tick limit and puts its function into
 * a deferred test-function registry. install binds that registry and a listener to the mod bus,
 * and the listener registers one environment plus one test instance per recorded name, all in the
 * "pen" structure. Each test builds its scene (stone floor, flower garden, Kettle), joins a fake
 * survival player, drives blocks, spells and conditions directly, asserts, and removes the player
 * in a finally block before succeeding.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.divine.DivineConditions;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * End-to-end game tests of Witchery in a world.
 *
 * <p>The Kettle brews a Receipt that ends a condition, and goes murky or waits for Bloom; the Unhexing Draught lifts
 * a hex; a Witch Bottle catches a hex; a Hex needs a fresh taglock; Unravel lifts a blessing; the Protection Poppet
 * takes a killing blow; and the Drying Rack dries herbs.
 */
public final class WitcheryGameTests {

    /** The spell examples these tests cast. */
    public static final Set<String> EXAMPLES = Set.of("the_hex", "unravel");

    /**
     * Structure id that every registered test runs in, passed as the structure of each TestData.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_magic", "pen");

    /**
     * Holds the test bodies under the melnevex_magic namespace; entries are added by test() in the
     * static block and only take effect once install registers this with the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Test name to tick limit, later passed as TestData's max ticks; a LinkedHashMap so register()
     * hands tests to the event in the order the static block declares them.
     */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    static {
        // Runs once at class load, which calling install already triggers, so FUNCTIONS and TESTS
        // are full before the registry is bound or the registration event fires.
        test("witchery_kettle_brews_a_remedy_that_ends_its_condition",
                WitcheryGameTests::kettleBrewsARemedy);
        test("witchery_unhexing_draught_lifts_a_hex",
                WitcheryGameTests::unhexingDraught);
        test("witchery_unknown_mix_goes_murky",
                WitcheryGameTests::murky);
        test("witchery_kettle_waits_for_bloom",
                WitcheryGameTests::waitsForBloom);
        test("witchery_witch_bottle_wards_off_a_hex",
                WitcheryGameTests::witchBottle);
        test("witchery_hex_needs_a_fresh_taglock",
                WitcheryGameTests::hexNeedsTaglock);
        test("witchery_unravel_undoes_a_ward",
                WitcheryGameTests::unravel);
        test("witchery_poppet_takes_a_killing_blow",
                WitcheryGameTests::poppet);
        test("witchery_drying_rack_dries_herbs",
                WitcheryGameTests::dryingRack);
    }

    /**
     * Records the name with a 40-tick limit and registers a supplier of the function the test
     * framework will call with its helper.
     */
    private static void test(String name, Consumer<GameTestHelper> body) {
        TESTS.put(name, 40);
        FUNCTIONS.register(name, () -> (GameTestHelper helper) -> {
            // Sets whatever caster progress is current aside and runs the body under NONE; the
            // finally restores it even when an assertion throws, so a failing test cannot leave
            // NONE in place for later code.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                body.accept(helper);
            } finally {
                CasterProgress.swap(before);
            }
        });
    }

    /**
     * Must be given the mod bus before registries are built, or the deferred test functions are
     * never registered and register() never runs.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(WitcheryGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment, an AllOf with no members, is shared by every Witchery test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("witchery"), new TestEnvironmentDefinition.AllOf());
        // The resource key is built from the same id(name) that test() registered the function
        // under; if the two differed the instance would point at a function that does not exist.
        // Each test gets 0 setup ticks, is marked required and is not rotated.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // === tests ===

    /**
     * A Kettle over a lit campfire takes honey and two herbs, draws the garden's Bloom while it steeps, and is sealed
     * out into Wound Salve that ends a condition.
     */
    private static void kettleBrewsARemedy(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        garden(helper);

        BlockPos at = new BlockPos(5, 2, 5);
        KettleBlockEntity kettle = kettle(helper, at);
        ServerPlayer player = player(helper);
        try {
            BlockPos abs = helper.absolutePos(at);
            // Whole units of Bloom stored at the Kettle's absolute position; a reading of 8.7
            // counts as 8, and the garden must hold at least 8 for the brew to have enough to
            // draw.
            int before = (int) Math.floor(Bloom.get(level).read(level, abs).stored());
            helper.assertTrue(before >= 8, "the test garden holds only " + before + " Bloom");

            // === BASE ===
            kettle.use(level, player, new ItemStack(Items.HONEY_BOTTLE));
            // A honey bottle sets the HONEY base; the herbs that follow are only meaningful once a
            // base is in.
            helper.assertTrue(kettle.base() == Receipts.Base.HONEY,
                    "the honey did not fill the Kettle: " + kettle.base());

            // === HERBS ===
            kettle.use(level, player, new ItemStack(Items.MOSS_BLOCK));
            kettle.use(level, player, new ItemStack(Items.DANDELION));
            // The second herb is what starts the steep, so one herb alone would leave the phase
            // unchanged here.
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.STEEPING,
                    "two herbs in, it is not steeping: " + kettle.phase());

            // The recipe is looked up by id so its steep time, cup count, Bloom and tuft costs
            // drive the checks below instead of fixed numbers.
            Receipts.Receipt salve = Receipts.byId("wound_salve");
            helper.assertTrue(kettle.receipt() == salve,
                    "honey, moss and a dandelion do not make Wound Salve: " + kettle.receipt());

            // Each tickSecond call stands in for one second on the fire, so exactly steep() calls
            // must bring the brew to READY.
            for (int s = 0; s < salve.steep(); s++) {
                kettle.tickSecond(level);
            }
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.READY,
                    "it did not settle after " + salve.steep() + " s: " + kettle.phase());
            helper.assertTrue(kettle.cups() == salve.cups(), "cups: " + kettle.cups());

            // The Bloom it drew is gone from the garden.
            double after = Bloom.get(level).read(level, abs).stored();
            // The fall in stored Bloom must reach the recipe's Bloom cost, allowing 0.01 of
            // floating-point slack.
            helper.assertTrue(before - after >= salve.bloom() - 0.01,
                    "it drew " + (before - after) + " Bloom, not " + salve.bloom());

            // The block state, not just the block entity, must show the brew, since LIQUID is what
            // the world renders.
            helper.assertTrue(helper.getBlockState(at).getValue(KettleBlock.LIQUID) == KettleBlock.Liquid.BREW,
                    "the pot does not show a brew");

            // A glass bottle against a done brew takes nothing.
            kettle.use(level, player, new ItemStack(Items.GLASS_BOTTLE));
            // A glass bottle is the wrong vessel for a finished Receipt: the inventory stays free
            // of salve and the Kettle stays READY.
            helper.assertTrue(count(player, WitcheryContent.WOUND_SALVE.get()) == 0
                            && kettle.phase() == KettleBlockEntity.Phase.READY,
                    "a glass bottle took a salve");

            // === BOTTLED AND CORKED ===
            float tuft = Tuft.get(player);
            // Two honeycomb, one per seal; the same stack is both held in the main hand and passed
            // to use, so the Kettle can take from what the player actually holds.
            ItemStack wax = new ItemStack(Items.HONEYCOMB, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, wax);
            kettle.use(level, player, wax);
            // The first seal gives one Wound Salve.
            helper.assertTrue(count(player, WitcheryContent.WOUND_SALVE.get()) == 1,
                    "no Wound Salve was taken");
            // Tuft is measured against the reading taken just before sealing; the drop must equal
            // the recipe's tuft cost within 0.01.
            helper.assertTrue(Math.abs((tuft - Tuft.get(player)) - salve.tuft()) < 0.01,
                    "sealing took " + (tuft - Tuft.get(player)) + " tuft, not " + salve.tuft());
            // The first sealed brew is also what grants the Practised mark in Witchery.
            helper.assertTrue(Grimoire.of(player).has(School.WITCHERY, Mark.PRACTISED),
                    "the first sealed brew did not give Practised");

            // The last cup empties the Kettle.
            kettle.use(level, player, wax);
            // The assertion expects this second seal to take the last cup and return the Kettle to
            // EMPTY.
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.EMPTY,
                    "the last salve did not empty the Kettle: " + kettle.phase());
            // Still compared with the reading before the first seal: the total spent after two
            // seals is one salve's cost, so only the first seal charges tuft.
            helper.assertTrue(Math.abs((tuft - Tuft.get(player)) - salve.tuft()) < 0.01,
                    "the second salve paid tuft again");

            // === DRUNK ===
            Conditions.apply(player, ElementConditions.SCALDED.get(), 1, 400, Origin.unknown(player));
            // Scalded is applied with no known maker so the salve has a condition to end.
            helper.assertTrue(Conditions.has(player, ElementConditions.SCALDED.getId()), "the burn did not land");

            ItemStack dose = new ItemStack(WitcheryContent.WOUND_SALVE.get());
            // finishUsingItem applies the drink's effect at once, without the player going through
            // the use animation.
            dose.getItem().finishUsingItem(dose, level, player);
            helper.assertTrue(!Conditions.has(player, ElementConditions.SCALDED.getId()),
                    "Wound Salve did not end Scalded");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** The Unhexing Draught ends the hex outright. */
    private static void unhexingDraught(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = player(helper);
        try {
            // The pig is the hex's maker and the player its target, as in the Witch Bottle test.
            Conditions.apply(player, WitcheryConditions.HEXED.get(), 1, 2400, Origin.of(pig, player));
            helper.assertTrue(Conditions.has(player, WitcheryConditions.HEXED.getId()), "the hex did not land");

            ItemStack draught = new ItemStack(WitcheryContent.UNHEXING_DRAUGHT.get());
            // Drinking is simulated directly, as with the Wound Salve.
            draught.getItem().finishUsingItem(draught, level, player);
            helper.assertTrue(!Conditions.has(player, WitcheryConditions.HEXED.getId()),
                    "the Unhexing Draught did not lift Hexed");
        } finally {
            // The player leaves before the pig is discarded; both run even when an assertion
            // fails, so nothing lingers into other tests.
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** A Kettle filled, sugared and given an apple makes no Receipt; it goes murky and is bottled as Murky Brew. */
    private static void murky(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        garden(helper);

        KettleBlockEntity kettle = kettle(helper, new BlockPos(5, 2, 5));
        ServerPlayer player = player(helper);
        try {
            kettle.use(level, player, new ItemStack(Items.WATER_BUCKET));
            kettle.use(level, player, new ItemStack(Items.SUGAR));
            kettle.use(level, player, new ItemStack(Items.APPLE));
            // Water, sugar and an apple match no recipe, so the Kettle holds no Receipt.
            helper.assertTrue(kettle.receipt() == null, "sugar and an apple made " + kettle.receipt());

            // "some time later" — a while, not the whole steep
            for (int s = 0; s < 20; s++) {
                // 20 ticked seconds, enough for an unmatched mix to turn MURKY without running a
                // full recipe's steep.
                kettle.tickSecond(level);
            }
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.MURKY,
                    "it did not go murky: " + kettle.phase());
            // The murk keeps a record of what it tasted of; sugar must show up as SWEET.
            helper.assertTrue(kettle.tasted().contains(Virtue.SWEET),
                    "the murk did not taste sweet: " + kettle.tasted());

            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            // Unlike a finished Receipt, murk is taken with a plain glass bottle.
            kettle.use(level, player, bottle);
            helper.assertTrue(count(player, WitcheryContent.MURKY_BREW.get()) == 1,
                    "no Murky Brew was taken");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** An empty garden holds a brew on the fire, waiting, rather than failing it. */
    private static void waitsForBloom(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        garden(helper);

        BlockPos at = new BlockPos(5, 2, 5);
        KettleBlockEntity kettle = kettle(helper, at);
        ServerPlayer player = player(helper);
        try {
            BlockPos abs = helper.absolutePos(at);

            // First, an empty garden: the Kettle has nowhere to draw from, so it holds.
            Bloom.get(level).set(level, abs, 0.0);

            // Water, an oxeye daisy and sugar are expected to match Settling Tea, checked once the
            // brew settles.
            kettle.use(level, player, new ItemStack(Items.WATER_BUCKET));
            kettle.use(level, player, new ItemStack(Items.OXEYE_DAISY));
            kettle.use(level, player, new ItemStack(Items.SUGAR));

            Receipts.Receipt tea = Receipts.byId("settling_tea");

            // The full steep runs with no Bloom to draw, so the brew must reach WAITING instead of
            // READY or MURKY.
            for (int s = 0; s < tea.steep(); s++) {
                kettle.tickSecond(level);
            }
            // WAITING rather than a failure: the brew stays on the fire until Bloom appears.
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.WAITING,
                    "an empty garden did not make it wait: " + kettle.phase());

            // Once the garden has the Bloom, the brew settles of its own accord.
            Bloom.get(level).set(level, abs, tea.bloom() + 1);
            // Bloom was set to one more than the recipe needs, so a single further second lets it
            // draw and settle; the full draw leaves about 1 behind, which the next check expects
            // to have started a wilt.
            kettle.tickSecond(level);

            // Both the phase and the identity of the recipe are checked, so it settles as the same
            // tea and not as something else.
            helper.assertTrue(kettle.phase() == KettleBlockEntity.Phase.READY && kettle.receipt() == tea,
                    "it did not settle into Settling Tea: " + kettle.phase() + " " + kettle.receipt());

            // And the garden that fed it is the worse for it. Drawing down below a quarter wilts it.
            helper.assertTrue(Bloom.get(level).read(level, abs).wiltLeft() > 0L,
                    "drawing the garden below a quarter did not wilt it");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** A Witch Bottle warding its householder takes a hex aimed at them. */
    private static void witchBottle(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();

        BlockPos at = new BlockPos(2, 1, 2);
        // Placing the block creates its block entity, fetched below by absolute position.
        helper.setBlock(at, WitcheryContent.WITCH_BOTTLE.get());
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(8.5, 1, 8.5));
        ServerPlayer player = player(helper);
        try {
            BlockPos abs = helper.absolutePos(at);
            // Fails the test with an exception rather than an assertion if the block entity is
            // missing or of another type.
            if (!(level.getBlockEntity(abs) instanceof WitchBottleBlockEntity bottle)) {
                throw new IllegalStateException("no Witch Bottle entity");
            }
            // Adds the bottle's position to the set WitchBottles searches, so wardFor can find it
            // for the player.
            WitchBottles.add(level, abs);
            // The householder is recorded by UUID and profile name.
            bottle.addHouseholder(player.getUUID(), player.getGameProfile().name());
            // Reference comparison: the ward found must be this very bottle entity.
            helper.assertTrue(WitchBottles.wardFor(player) == bottle, "the bottle does not ward its householder");

            // A hex FROM the pig, aimed at the player, lands in the bottle instead.
            Conditions.apply(player, WitcheryConditions.HEXED.get(), 1, 2400, Origin.of(pig, player));
            // With a maker given, the hex is caught: the player never holds the condition.
            helper.assertTrue(!Conditions.has(player, WitcheryConditions.HEXED.getId()),
                    "the Witch Bottle did not catch the hex");
            // The bottle counts each catch; one hex so far.
            helper.assertTrue(bottle.caught() == 1, "the bottle did not fill: " + bottle.caught());

            // A hex with no maker is not caught.
            Conditions.apply(player, WitcheryConditions.HEXED.get(), 1, 2400, Origin.unknown(player));
            // Origin.unknown names no maker, so this hex lands on the player and the count stays
            // at 1.
            helper.assertTrue(bottle.caught() == 1, "a hex with no maker was caught");
            // That uncaught hex is ended by hand before the player leaves.
            Conditions.end(player, WitcheryConditions.HEXED.getId(), EndReason.REMOVED);
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /**
     * A Hex needs a fresh taglock in the off hand. Then the hex lands, names its maker, and the taglock is spent.
     */
    private static void hexNeedsTaglock(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = player(helper);
        try {
            // Gives the player Practised rank in Witchery, at the points a practice would have
            // taken them.
            rank(player, School.WITCHERY, Mark.PRACTISED.rank());
            // The spell comes from the shared examples by id, the same "the_hex" listed in
            // EXAMPLES.
            Spell hex = SpellExamples.byId("the_hex").spell();
            // Baseline for checking that a refused cast costs nothing.
            float tuft = Tuft.get(player);

            // No offering, no Hex.
            helper.assertTrue(!SpellCaster.cast(player, hex, pig, true), "a Hex went off with no taglock");
            // A refusal must happen before any tuft is spent.
            helper.assertTrue(Tuft.get(player) == tuft, "a refused Hex took tuft");

            // A stale lock is refused.
            ItemStack stale = new ItemStack(WitcheryContent.TAGLOCK.get());
            // The token is stamped 24001 ticks in the past, one tick beyond a day of 24000; at
            // game time 30000 the stamp would be 5999.
            stale.set(WitcheryContent.TOKEN.get(),
                    Tokens.of(pig, level.getGameTime() - 24000L - 1L));
            player.setItemInHand(InteractionHand.OFF_HAND, stale);
            // With the stale lock in the off hand the cast is still refused.
            helper.assertTrue(!SpellCaster.cast(player, hex, pig, true), "a Hex went off with a stale taglock");

            // A fresh one casts, and is spent.
            ItemStack fresh = new ItemStack(WitcheryContent.TAGLOCK.get());
            // Stamped at the current game time, age 0.
            fresh.set(WitcheryContent.TOKEN.get(), Tokens.of(pig, level.getGameTime()));
            player.setItemInHand(InteractionHand.OFF_HAND, fresh);

            // The last argument to cast is true in every cast in these tests.
            helper.assertTrue(SpellCaster.cast(player, hex, pig, true), "a Hex with a fresh taglock was not cast");
            helper.assertTrue(Conditions.has(pig, WitcheryConditions.HEXED.getId()), "the pig was not Hexed");
            // A successful Hex uses up the off-hand taglock.
            helper.assertTrue(player.getOffhandItem().isEmpty(), "the taglock was not used up");
            // The hex's origin must name the player as its maker; no origin entity yields false
            // and fails the check.
            helper.assertTrue(Conditions.get(pig, WitcheryConditions.HEXED.getId())
                            .flatMap(c -> c.origin().entity())
                            .map(player.getUUID()::equals).orElse(false),
                    "the hex does not name its maker");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Unravel lifts a blessing. */
    private static void unravel(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 5.5));
        ServerPlayer player = player(helper);
        try {
            // Unravel needs the Attuned rank in Witchery.
            rank(player, School.WITCHERY, Mark.ATTUNED.rank());
            // A blessing with no known maker is put on the pig for Unravel to lift.
            Conditions.apply(pig, DivineConditions.BLESSED.get(), 1, 2400, Origin.unknown(pig));

            Spell unravel = SpellExamples.byId("unravel").spell();
            // Cast straight at the pig, which stands along the player's line of sight.
            helper.assertTrue(SpellCaster.cast(player, unravel, pig, true), "Unravel was not cast");
            helper.assertTrue(!Conditions.has(pig, DivineConditions.BLESSED.getId()), "Unravel left the blessing");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** A Protection Poppet bound to the player burns to take the killing blow. */
    private static void poppet(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        try {
            // Marks the fake player's client as loaded so the server handles the hit below as it
            // would for a joined player.
            player.connection.markClientLoaded();

            ItemStack poppet = new ItemStack(WitcheryContent.PROTECTION_POPPET.get());
            // Binds the poppet to this player by UUID and name, with a game time 72000 ticks
            // before now.
            poppet.set(WitcheryContent.POPPET.get(), new Poppets.Binding(
                    player.getUUID(), player.getGameProfile().name(), level.getGameTime() - 72_000));
            // The poppet only has to be somewhere in the inventory, not in hand.
            player.getInventory().add(poppet);

            // The death is taken. The player stands, and the poppet does not.
            player.hurtServer(level, level.damageSources().generic(), 1000.0F);
            // 1000 damage is far more than a player's health, so standing afterwards means the
            // poppet took the blow.
            helper.assertTrue(player.isAlive() && player.getHealth() > 0.0F,
                    "the poppet did not take the killing blow: health " + player.getHealth());
            // Burning the poppet removes it from every inventory slot.
            helper.assertTrue(count(player, WitcheryContent.PROTECTION_POPPET.get()) == 0,
                    "the poppet did not burn");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * The Drying Rack, given fuel, dries herbs; the first Dried Herbs taken give Practised.
     */
    private static void dryingRack(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();

        BlockPos at = new BlockPos(5, 1, 5);
        // Placing the rack creates the practice block entity looked up below.
        helper.setBlock(at, WitcheryContent.DRYING_RACK.get());
        ServerPlayer player = player(helper);
        try {
            BlockPos abs = helper.absolutePos(at);
            if (!(level.getBlockEntity(abs) instanceof PracticeBlockEntity rack)) {
                throw new IllegalStateException("no practice entity on the rack");
            }

            // The herb check takes an item stack: a poppy counts as a herb, an iron nugget does
            // not.
            helper.assertTrue(DryingRackBlock.herb(new ItemStack(Items.POPPY)), "a poppy is no herb");
            helper.assertTrue(!DryingRackBlock.herb(new ItemStack(Items.IRON_NUGGET)), "an iron nugget hangs as a herb");

            // Fuel is added straight to the entity so the rack runs without a player loading it.
            rack.addFuel(640);
            // 34 ticked seconds of drying; the state is read again each second in case ticking
            // changed it.
            for (int s = 0; s < 34; s++) {
                BlockState state = level.getBlockState(abs);
                // The cast requires the rack's block to be a PracticeBlock; anything else throws.
                rack.tickSecond(level, abs, state, (PracticeBlock) state.getBlock());
            }

            // At least one batch of Dried Herbs must be ready to take.
            helper.assertTrue(rack.stored() >= 1, "no Dried Herbs after 34 s: " + rack.stored());
            // Taking them is what gives Practised, checked below.
            rack.take(level, player);
            helper.assertTrue(count(player, WitcheryContent.DRIED_HERBS.get()) >= 1, "no Dried Herbs were taken");
            helper.assertTrue(Grimoire.of(player).has(School.WITCHERY, Mark.PRACTISED),
                    "the first Dried Herbs did not give Practised");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // === helpers ===

    /** A stone plot ringed with grass and flowers, its Bloom reset. */
    private static void garden(GameTestHelper helper) {
        floor(helper);
        // Four flowers repeat in turn around the ring, chosen by i modulo 4.
        Block[] flowers = {Blocks.POPPY, Blocks.DANDELION, Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET};
        int i = 0;
        // x = 1, 3, 5, 7, 9 with z at 1 and 9 places 10 flowers along two sides.
        for (int x = 1; x <= 9; x += 2) {
            for (int z : new int[]{1, 9}) {
                if (i >= 16) {
                    break;
                }
                // Grass replaces the stone floor under each flower.
                helper.setBlock(x, 0, z, Blocks.GRASS_BLOCK);
                helper.setBlock(x, 1, z, flowers[i++ % flowers.length]);
            }
        }
        // z = 3, 5, 7 with x at 1 and 9 adds 6 more on the other two sides, 16 in all, the cap the
        // i >= 16 checks enforce.
        for (int z = 3; z <= 7; z += 2) {
            for (int x : new int[]{1, 9}) {
                if (i >= 16) {
                    break;
                }
                helper.setBlock(x, 0, z, Blocks.GRASS_BLOCK);
                helper.setBlock(x, 1, z, flowers[i++ % flowers.length]);
            }
        }
        // Resets the Bloom record at (5, 2, 5), the spot where the Kettle tests put their Kettle
        // and where they read and draw Bloom.
        Bloom.get(helper.getLevel()).reset(helper.absolutePos(new BlockPos(5, 2, 5)));
    }

    /** A cauldron on a lit campfire, made into a Kettle. */
    private static KettleBlockEntity kettle(GameTestHelper helper, BlockPos at) {
        ServerLevel level = helper.getLevel();
        // A freshly placed campfire is lit by default, which is the fire the Kettle needs beneath
        // it.
        helper.setBlock(at.below(), Blocks.CAMPFIRE);
        helper.setBlock(at, Blocks.CAULDRON);

        BlockPos abs = helper.absolutePos(at);
        // Asserts the cauldron-on-campfire is convertible before converting, so a failed
        // conversion reports why.
        helper.assertTrue(Kettles.convertible(level, abs, level.getBlockState(abs)),
                "a cauldron on a lit campfire is not a Kettle to be");
        // Converting swaps the cauldron for the Kettle and its block entity at the same position.
        Kettles.convert(level, abs, level.getBlockState(abs));

        if (level.getBlockEntity(abs) instanceof KettleBlockEntity kettle) {
            return kettle;
        }
        throw new IllegalStateException("the cauldron did not become a Kettle");
    }

    private static void floor(GameTestHelper helper) {
        // An 11 by 11 stone floor at y = 0, from 0 to 10 on x and z.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    public static ServerPlayer player(GameTestHelper helper) {
        // A fresh survival player joined with the "witch" name prefix.
        ServerPlayer player = survivor(helper, "witch");
        // Starts with a full tuft pool, so tests that measure tuft spending begin from the same
        // point.
        Tuft.fill(player);
        // Stands the player at (3.5, 1, 5.5) with no velocity.
        player.teleport(new TeleportTransition(helper.getLevel(),
                helper.absoluteVec(new Vec3(3.5, 1, 5.5)), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        // Looks at (7.5, 1.5, 5.5), the height of a pig standing at (7.5, 1, 5.5), as in the Hex
        // test.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(new Vec3(7.5, 1.5, 5.5)));
        return player;
    }

    /** A rank, by the same points a practice takes it by. */
    public static void rank(ServerPlayer player, School school, int rank) {
        // Builds on the player's current grimoire state and writes it back once at the end.
        GrimoireState s = Grimoire.of(player).state();
        for (Mark m : Mark.values()) {
            // Every mark whose rank is at or below the target is granted, so a higher rank brings
            // the lower marks along with it.
            if (rank >= m.rank()) {
                s = s.withMark(school, m);
            }
        }
        // Points are set to the SoftLimit threshold for that rank, the amount a practice would
        // have reached it with.
        Grimoire.of(player).set(s.withPoints(school, SoftLimit.threshold(rank)));
    }

    public static ServerPlayer survivor(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt's upper bound is exclusive, so the suffix is 0x1000 to 0xFFFE, always four hex
        // digits, making names like witch1a2b.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        // Cut to at most 16 characters, the profile name length limit.
        GameProfile profile = new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length())));
        // The initial cookie supplies the profile and default client information for a player that
        // has no real client.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        // A connection backed by an in-memory channel, so the fake player can join the player list.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the EmbeddedChannel around the connection wires the connection into that
        // in-memory channel, so packets sent to the player go nowhere real.
        new EmbeddedChannel(connection);
        // Joining the player list puts the player into the level and gives it a packet listener.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Survival mode, so damage, item use and costs apply as for a normal player.
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static int count(ServerPlayer player, Item item) {
        int n = 0;
        // Sums stack sizes over every inventory slot, so matching items anywhere in the inventory
        // count.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    public static void leave(GameTestHelper helper, ServerPlayer player) {
        PlayerList list = helper.getLevel().getServer().getPlayerList();
        // Removes only when the list still holds this same player object, so a player who has
        // already left is not removed twice.
        if (list.getPlayer(player.getUUID()) == player) {
            list.remove(player);
        }
    }

    /**
     * Every test, function and environment id is in the melnevex_magic namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * Only static members; never instantiated.
     */
    private WitcheryGameTests() {
    }
}
