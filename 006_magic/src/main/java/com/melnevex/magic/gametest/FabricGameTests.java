package com.melnevex.magic.gametest;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.bend.Bends;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.electric.Exchange;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.space.Anchors;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.HourglassBlock;
import com.melnevex.magic.school.time.Recall;
import com.melnevex.magic.school.time.Stasis;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.TheHold;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;

/// The Fabric-school game tests.
// @formatter:off
public final class FabricGameTests {

    /// The example spells the tests here cover, by id.
    public static final Set<String> EXAMPLES = Set.of(
            "float", "trade_places", "hasten", "hinder", "recall", "stasis",
            "the_hold", "vanish", "silence", "doorway", "jump_start", "shock",
            "earthing", "pull_iron", "call_lightning");

    private static final Identifier PEN = id("pen");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
            Registries.TEST_FUNCTION, "melnevex_magic");

    /// Test name → max ticks.
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    static {
        // These registrations run during class initialisation. They must be done before install
        // hands FUNCTIONS to the mod bus.
        test("fabric_float_leaves_weight_debt", FabricGameTests::floatLeavesWeightDebt, 20);
        test("fabric_trade_places", FabricGameTests::tradePlaces, 20);
        test("fabric_hasten_leaves_time_debt", FabricGameTests::hastenLeavesTimeDebt, 20);
        test("fabric_hinder_catches_up_owing_nothing", FabricGameTests::hinderCatchesUp, 20);
        test("fabric_time_debt_ceiling_and_pay_off", FabricGameTests::debtCeilingAndPayOff, 20);
        test("fabric_recall_goes_back", FabricGameTests::recallGoesBack, 60);
        test("fabric_stasis_stops_and_banks", FabricGameTests::stasisStopsAndBanks, 40);
        test("fabric_the_hold_reserves_tuft", FabricGameTests::theHoldReservesTuft, 20);
        test("fabric_vanish_ends_on_cast", FabricGameTests::vanishEndsOnCast, 20);
        test("fabric_silence_refuses_spells_and_blinks", FabricGameTests::silenceRefuses, 20);
        test("fabric_doorway_comes_back", FabricGameTests::doorwayComesBack, 20);
        test("fabric_jump_start_and_the_exchange", FabricGameTests::jumpStartAndExchange, 20);
        test("fabric_shock_charges_then_stuns", FabricGameTests::shockChargesThenStuns, 20);
        test("fabric_earthing_drains_charge", FabricGameTests::earthingDrainsCharge, 20);
        test("fabric_pull_iron", FabricGameTests::pullIron, 20);
        test("fabric_call_lightning_needs_a_storm", FabricGameTests::callLightningNeedsStorm, 20);
        test("fabric_anchor_stones_give_chips", FabricGameTests::anchorStones, 20);
        test("fabric_hourglass_runs_at_dusk", FabricGameTests::hourglassAtDusk, 20);
        test("fabric_void_well_gives_ash", FabricGameTests::voidWell, 20);
        test("fabric_storm_jar_fills", FabricGameTests::stormJar, 20);
    }

    /// Add one test. The body runs with spell progress swapped to `NONE`.
    private static void test(String name, Consumer<GameTestHelper> body, int maxTicks) {
        // Max ticks are recorded here and read back when the tests are registered. The
        // LinkedHashMap keeps registration order.
        TESTS.put(name, maxTicks);
        // Each registered function runs its body through open, so every test starts with
        // CasterProgress.NONE and restores the previous progress even if an assertion throws.
        FUNCTIONS.register(name, () -> helper -> open(() -> body.accept(helper)).run());
    }

    /// Wrap [step] so it runs with `CasterProgress.NONE` swapped in, putting
    /// the previous progress back after. Restoring rather than clearing lets
    /// runs nest.
    private static Runnable open(Runnable step) {
        return () -> {
            // swap returns the progress it replaced; keeping it is what lets the finally restore
            // it.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                step.run();
            } finally {
                CasterProgress.swap(before);
            }
        };
    }

    // ---- the Fabric school --------------------------------------------------

    /// Float. Weightless lightens gravity; when it ends it leaves a weight
    /// debt that makes gravity heavier and names its caster.
    private static void floatLeavesWeightDebt(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

        try {
            double gravity = player.getAttributeValue(Attributes.GRAVITY);

            castPaid(helper, player, "float", null);
            helper.assertTrue(Conditions.has(player, SpaceContent.WEIGHTLESS.getId()),
                    "Float left no Weightless");

            // The Weightless body is lighter — measured, not assumed.
            double light = player.getAttributeValue(Attributes.GRAVITY);
            // Weightless must cut gravity to under 30% of what it was.
            helper.assertTrue(light < gravity * 0.3,
                    "Weightless did not lighten gravity: " + light + " of " + gravity);

            Conditions.end(player, SpaceContent.WEIGHTLESS.getId(), EndReason.CURED);

            // The end of it is a debt, and it names its caster.
            helper.assertTrue(Conditions.has(player, SpaceContent.WEIGHT_DEBT.getId()),
                    "the float ended with no weight debt");
            double heavy = player.getAttributeValue(Attributes.GRAVITY);
            // The weight debt must raise gravity above 140% of the start value.
            helper.assertTrue(heavy > gravity * 1.4,
                    "weight debt did not make gravity heavier: " + heavy);
            // The debt's origin must carry an entity; the caster is the only one in play.
            helper.assertTrue(Conditions.get(player, SpaceContent.WEIGHT_DEBT.getId())
                    .map(Condition::origin).map(o -> o.entity().isPresent()).orElse(false),
                    "the weight debt does not name its caster");
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Trade Places. Caster and pig swap positions, and the pig is left
    /// Displaced.
    private static void tradePlaces(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        // The caster looks at the pig's body height, 1.45 up, so the spell targets the pig.
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));

        try {
            Vec3 me = player.position();
            Vec3 it = pig.position();

            castPaid(helper, player, "trade_places", null);

            // Within 0.01 blocks: the swap must be exact, not just nearby.
            helper.assertTrue(player.position().distanceTo(it) < 0.01,
                    "the caster is not where the pig was: "
                            + text(helper.relativeVec(player.position())));
            helper.assertTrue(pig.position().distanceTo(me) < 0.01,
                    "the pig is not where the caster was: "
                            + text(helper.relativeVec(pig.position())));
            helper.assertTrue(Conditions.has(pig, SpaceContent.DISPLACED.getId()),
                    "the pig was not left Displaced");
        } finally {
            leave(helper, player);
            pig.discard();
        }

        helper.succeed();
    }

    /// Hasten. Quickened at stage 1 is faster; its end leaves a stage-1
    /// `Time` debt that is slower and is not checked by any resistance.
    private static void hastenLeavesTimeDebt(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

        try {
            double base = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

            castPaid(helper, player, "hasten", null);
            Condition quick = Conditions.get(player, TimeContent.QUICKENED.getId()).orElse(null);
            helper.assertTrue(quick != null && quick.stage() == 1,
                    "Hasten did not Quicken at stage 1: " + quick);

            double fast = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Quickened must be more than 25% faster than the base speed.
            helper.assertTrue(fast > base * 1.25,
                    "Quickened is not faster: " + fast + " of " + base);

            Conditions.end(player, TimeContent.QUICKENED.getId(), EndReason.EXPIRED);

            // The end of it is a debt.
            Condition debt = Conditions.get(player, TimeContent.TIME_DEBT.getId()).orElse(null);
            helper.assertTrue(debt != null && debt.stage() == 1,
                    "Quickened ended with no Time debt: " + debt);

            // And a debt you owe to yourself is not one anything else checks.
            helper.assertTrue(ConditionResist.of(debt).isEmpty(),
                    "your own Time debt was checked by a resistance");
            double slow = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // The debt must be more than 25% slower than the base speed.
            helper.assertTrue(slow < base * 0.75,
                    "Time debt is not slower: " + slow + " of " + base);
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Hinder. The pig is Lagged; when that ends it is Quickened as a
    /// repayment, and the repayment ending leaves no `Time` debt.
    private static void hinderCatchesUp(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));

        try {
            castPaid(helper, player, "hinder", null);
            helper.assertTrue(Conditions.has(pig, TimeContent.LAGGED.getId()), "Hinder did not Lag the pig");

            Conditions.end(pig, TimeContent.LAGGED.getId(), EndReason.EXPIRED);

            Condition repay = Conditions.get(pig, TimeContent.QUICKENED.getId()).orElse(null);
            // The repayment is a Quickened condition marked in its data with
            // "melnevex_magic.repaid"; an ordinary Quickened fails this.
            helper.assertTrue(repay != null && repay.data().getBooleanOr("melnevex_magic.repaid", false),
                    "the pig did not catch up: " + repay);

            // The repayment ending leaves no debt behind.
            Conditions.end(pig, TimeContent.QUICKENED.getId(), EndReason.EXPIRED);
            // Ending a repayment Quickened must not leave the Time debt that Hasten's Quickened
            // leaves.
            helper.assertTrue(!Conditions.has(pig, TimeContent.TIME_DEBT.getId()),
                    "catching up left a Time debt");
        } finally {
            leave(helper, player);
            pig.discard();
        }

        helper.succeed();
    }

    /// At the `Time` debt ceiling Hasten is refused without taking tuft, and
    /// an `Hourglass` pays the debt down for tuft: 10 tuft for 20 s.
    private static void debtCeilingAndPayOff(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, TimeContent.HOURGLASS.get());
        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(5.5, 1.5, 5.5));

        try {
            // At the ceiling Hasten is refused, and takes no tuft.
            ConditionKind debtKind = TimeContent.TIME_DEBT.get();
            Origin self = Origin.spell(id("hasten"), Component.literal("Hasten"), player, player);
            // Puts a stage-1 debt of 1160 ticks (58 s) on the caster, taken here as the ceiling.
            // The origin is a Hasten cast by the player on themselves.
            Conditions.apply(player, debtKind, 1, 1160, self);
            float tuft = Tuft.get(player);
            // Casts directly rather than through castPaid, because castPaid asserts success and
            // this cast must be refused.
            helper.assertTrue(!SpellCaster.cast(player, example("hasten"), null, true),
                    "Quicken was cast past the debt ceiling");
            // Exact equality is intended: a refusal must not touch the tank at all.
            helper.assertTrue(Tuft.get(player) == tuft, "a refused Quicken took tuft");

            // The remaining time is read before any tuft is set. A missing debt reads as 0, so a
            // vanished debt fails the 400-tick check below.
            long before = Conditions.get(player, TimeContent.TIME_DEBT.getId())
                    .map(c -> c.remaining(helper.getLevel().getGameTime())).orElse(0L);

            // Ten tuft to pay with; the Hourglass pays the debt down.
            Tuft.set(player, 10.0f);

            double paid = HourglassBlock.payOff(helper.getLevel(), helper.absolutePos(at), player);
            long after = Conditions.get(player, TimeContent.TIME_DEBT.getId())
                    .map(c -> c.remaining(helper.getLevel().getGameTime())).orElse(0L);

            // 10 tuft buys 20 s, so each tuft pays 2 s. The whole 10 must be spent, leaving the
            // tank at about zero.
            helper.assertTrue(Math.abs(paid - 20.0) < 0.01 && Tuft.get(player) < 0.01,
                    "10 tuft should pay off 20 s: paid " + paid
                            + ", tuft left " + Tuft.get(player));
            // At 20 ticks a second, 20 s is 400 ticks of remaining debt; one tick of slack covers
            // rounding in the payment.
            helper.assertTrue(Math.abs(before - after - 400L) <= 1L,
                    "the debt did not shorten by 20 s: " + before + " to " + after);
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Recall. The caster goes back to the recorded place with the health
    /// they had then, and is left a `Time` debt.
    private static void recallGoesBack(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 2.5), new Vec3(9.0, 2.0, 2.5));
        Vec3 home = player.position();
        Recall.forget(player);
        // The recording is cleared first, so only this position and full health are remembered.
        Recall.record(player); // record where they stand now, at full health
        // Dropped to 10 so a restore can be seen as health above 10.
        player.setHealth(10.0f);
        // Moved to (8.5, 8.5) at the same height, so going back is a horizontal move that can be
        // checked by distance.
        player.teleportTo(helper.absoluteVec(new Vec3(8.5, 1.0, 8.5)).x, home.y,
                helper.absoluteVec(new Vec3(8.5, 1.0, 8.5)).z);

        // Hurt and moved away; recall a little later.
        helper.runAfterDelay(22L, open(() -> {
            try {
                castPaid(helper, player, "recall", null);

                helper.assertTrue(player.position().distanceTo(home) < 0.01,
                        "Recall did not go back: at "
                                + text(helper.relativeVec(player.position())));
                // The health comes back to what it was when recorded.
                helper.assertTrue(player.getHealth() > 10.0f,
                        "Recall did not restore the health it had: " + player.getHealth());
                helper.assertTrue(Conditions.has(player, TimeContent.TIME_DEBT.getId()),
                        "Recall left no Time debt");
            } finally {
                leave(helper, player);
            }

            helper.succeed();
        }));
    }

    /// Stasis. The pig inside the burst **stops**, and a hit on a stopped body
    /// is *banked*, not dealt — so releasing the spell deals it.
    ///
    /// Released again in the `finally`, so no pig stays stopped.
    private static void stasisStopsAndBanks(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

            // The cast waits 2 ticks after the pig spawns. The cleanup lives in this delayed step,
            // because the method itself returns before the cast.
            helper.runAfterDelay(2L, open(() -> {
                try {
                    castPaid(helper, player, "stasis", null);

                    helper.assertTrue(Stasis.stopped(pig), "the pig in the burst was not stopped");
                    helper.assertTrue(Conditions.has(pig, TimeContent.STILLED.getId()),
                            "the pig is not Stilled");

                    // A 3 HP hit on the stopped pig is banked, and lands on release.
                    float health = pig.getHealth();
                    pig.hurtServer(helper.getLevel(),
                            helper.getLevel().damageSources().playerAttack(player), 3.0f);
                    // Health must be exactly unchanged: a banked hit deals nothing until release.
                    helper.assertTrue(pig.getHealth() == health,
                            "a hit on a stopped pig was not banked");
                    // Stasis cast again on the stopped pig keeps the hit it owes.
                    castPaid(helper, player, "stasis", null);

                    Stasis.releaseAll(helper.getLevel().getServer());

                    helper.assertTrue(!Stasis.stopped(pig) && !Conditions.has(pig, TimeContent.STILLED.getId()),
                            "release left the pig stopped");
                    // Health after release must be lower than before the 3 HP hit, proving the
                    // banked damage landed.
                    helper.assertTrue(pig.getHealth() < health,
                            "the banked hit did not land on release");
                } finally {
                    // Released again so a failed assertion above still leaves no stopped pig
                    // behind for other tests.
                    Stasis.releaseAll(helper.getLevel().getServer());
                    leave(helper, player);
                    pig.discard();
                }

                helper.succeed();
            }));
    }

    /// The Hold. Casting opens it; two filled slots lock 6 max tuft, an empty
    /// Hold locks none, and boxes and bundles are refused.
    private static void theHoldReservesTuft(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

        try {
            double max = player.getAttributeValue(MagicAttributes.MAX_TUFT);

            // Casting opens it.
            castPaid(helper, player, "the_hold", null);
            helper.assertTrue(player.containerMenu instanceof ChestMenu,
                    "the Hold did not open: " + player.containerMenu);
            // Close the screen before filling the Hold directly.
            player.closeContainer();

            TheHold.set(player, List.of(
                    new ItemStack(Items.COBBLESTONE, 32),
                    new ItemStack(Items.IRON_INGOT, 3)));
            helper.assertTrue(TheHold.filled(player) == 2,
                    "the Hold does not hold two stacks: " + TheHold.filled(player));

            // Two filled slots lock 6 max tuft, whatever they hold.
            double reserved = player.getAttributeValue(MagicAttributes.MAX_TUFT);
            // Two filled slots lock 6 max tuft, 3 per slot, whatever the stack sizes (32
            // cobblestone and 3 ingots lock the same).
            helper.assertTrue(Math.abs(max - reserved - 6.0) < 1.0e-6,
                    "two slots should lock 6 max tuft: " + max + " to " + reserved);

            // Containers are refused.
            helper.assertTrue(!TheHold.allowed(new ItemStack(Items.SHULKER_BOX))
                    && !TheHold.allowed(new ItemStack(Items.BUNDLE)),
                    "the Hold takes boxes or bundles");
            helper.assertTrue(TheHold.allowed(new ItemStack(Items.DIRT)), "the Hold refuses dirt");

            // Empty again: nothing is locked.
            TheHold.set(player, List.of());
            helper.assertTrue(Math.abs(player.getAttributeValue(MagicAttributes.MAX_TUFT) - max) < 1.0e-6,
                    "an empty Hold still locks tuft");
        } finally {
            // Emptied again even on failure, so no reserve is left on the player.
            TheHold.set(player, List.of());
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Vanish. The caster is Veiled and unseen, **and the Veil ends the
    /// moment they cast again**.
    private static void vanishEndsOnCast(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

        try {
            castPaid(helper, player, "vanish", null);

            helper.assertTrue(Conditions.has(player, VoidContent.VEILED.getId())
                            && player.isInvisible(),
                    "Vanish did not Veil the caster");

            // Any cast ends the Veil.
            castPaid(helper, player, "mend", null);

            helper.assertTrue(!Conditions.has(player, VoidContent.VEILED.getId()),
                    "casting did not end the Veil");
            helper.assertTrue(!player.isInvisible(),
                    "the caster stayed unseen after the Veil ended");
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Silence, and the two things a `Suppressed` body may not do: **cast**,
    /// and **blink**.
    private static void silenceRefuses(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));

        try {
            castPaid(helper, player, "silence", null);
            helper.assertTrue(Conditions.has(pig, VoidContent.SUPPRESSED.getId()),
                    "Silence did not Suppress the pig");

            // Suppress the caster as well.
            Conditions.apply(player, VoidContent.SUPPRESSED.get(), 1, 60,
                    Origin.of(pig, player));
            helper.assertTrue(Conditions.has(player, VoidContent.SUPPRESSED.getId()),
                    "Suppressed did not land on the caster (Hex 0)");

            float tuft = Tuft.get(player);
            // A refused cast must return false and take no tuft.
            helper.assertTrue(!SpellCaster.cast(player, example("mend"), null, true),
                    "a Suppressed caster cast Mend");
            helper.assertTrue(Tuft.get(player) == tuft, "a refused cast took tuft");

            // And a blink is refused.
            SafeBlink.Plan plan = SafeBlink.plan(player,
                    helper.absoluteVec(new Vec3(2.5, 1.6, 9.5)), SafeBlink.Source.ABILITY);
            helper.assertTrue(plan.outcome() == SafeBlink.Outcome.REFUSED,
                    "a Suppressed player may still blink: " + plan.outcome());
        } finally {
            // Suppressed is ended even on failure, before the player is removed.
            Conditions.end(player, VoidContent.SUPPRESSED.getId(), EndReason.REMOVED);
            leave(helper, player);
            pig.discard();
        }

        helper.succeed();
    }

    /// Doorway. Hollows a passage 2 high and 4 deep into stone, leaving the
    /// block above it, and the stone comes back once the bends settle.
    private static void doorwayComesBack(GameTestHelper helper) {
        floor(helper);
        // A 4 × 3 × 5 block of stone (x 6–9, y 1–3, z 3–7). The doorway runs along x at z = 5,
        // with room for a third row above it.
        for (int x = 6; x <= 9; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = 3; z <= 7; z++) {
                    helper.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        // The caster stands at x = 3.5 and looks at the stone face at x = 6, 1.5 up, so the
        // doorway opens into the block.
        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(6.0, 1.5, 5.5));

        try {
            castPaid(helper, player, "doorway", null);

            int hollow = 0;
            for (int x = 6; x <= 9; x++) {
                for (int y = 1; y <= 2; y++) {
                    if (helper.getBlockState(new BlockPos(x, y, 5)).isAir()) {
                        hollow++;
                    }
                }
            }
            // 4 deep × 2 high = 8 air blocks along z = 5.
            helper.assertTrue(hollow == 8,
                    "the doorway is not 2 high and 4 deep: " + hollow + " blocks hollow");
            // The row at y = 3 must stay stone; the doorway is only 2 high.
            helper.assertTrue(helper.getBlockState(new BlockPos(6, 3, 5)).is(Blocks.STONE),
                    "Hollow took a block above the doorway");

            // Forces the pending bends to settle now, rather than waiting for them to expire in
            // the test's 20 ticks.
            Bends.settle(helper.getLevel(), true);
            for (int x = 6; x <= 9; x++) {
                for (int y = 1; y <= 2; y++) {
                    helper.assertTrue(helper.getBlockState(new BlockPos(x, y, 5)).is(Blocks.STONE),
                            "a hollowed block did not come back at " + x + ", " + y);
                }
            }
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    // ---- the Electric school ------------------------------------------------

    /// Jump-Start at plain stone sells nothing. Selling tuft to an energy
    /// store gives 10 kJ a point and adds as much Static; past 10 Static a
    /// sale discharges instead, sells nothing, takes no tuft and Stuns.
    private static void jumpStartAndExchange(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(8, 1, 5, Blocks.STONE);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(8.0, 1.5, 5.5));

        try {
            // At plain stone there is nothing to sell to.
            Exchange.setStatic(player, 0.0);
            castPaid(helper, player, "jump_start", null);
            helper.assertTrue(Exchange.staticOf(player) == 0.0,
                    "Charge at plain stone sold something: Static " + Exchange.staticOf(player));

            // 5 tuft for 50 kJ. Read off the store as well as the result.
            SimpleEnergyHandler store = new SimpleEnergyHandler(1_000_000);
            // Refilled so the 5-tuft sales cannot be cut short by a tank the Jump-Start cast
            // drained.
            Tuft.fill(player);
            float tuft = Tuft.get(player);
            Exchange.Result first = Exchange.sell(player, store, 5.0, null);

            // 10 kJ a tuft point: 5 tuft → 50,000 J, checked both on the result and in the store,
            // so a result that disagrees with the store fails.
            helper.assertTrue(first.joules() == 50_000L && store.getAmountAsLong() == 50_000L,
                    "5 tuft did not sell for 50 kJ: " + first);
            helper.assertTrue(Math.abs(tuft - Tuft.get(player) - 5.0f) < 0.001,
                    "the sale did not take 5 tuft: " + (tuft - Tuft.get(player)));
            helper.assertTrue(Math.abs(Exchange.staticOf(player) - 5.0) < 0.001,
                    "the sale did not add 5 Static: " + Exchange.staticOf(player));

            // A second sale: another 50 kJ, and 10 Static.
            Exchange.sell(player, store, 5.0, null);
            // After two sales the store holds 100,000 J and Static is 5 + 5 = 10, the edge of the
            // limit.
            helper.assertTrue(store.getAmountAsLong() == 100_000L
                            && Math.abs(Exchange.staticOf(player) - 10.0) < 0.001,
                    "the second sale: " + store.getAmountAsLong() + " J, Static "
                            + Exchange.staticOf(player));

            // Past 10 Static: a discharge, and nothing sold.
            float before = Tuft.get(player);
            // A third 5-tuft sale would take Static from 10 to 15. It must discharge instead: no
            // joules, the store still at 100,000 J, and no tuft taken.
            Exchange.Result third = Exchange.sell(player, store, 5.0, null);
            helper.assertTrue(third.discharged() && third.joules() == 0L
                            && store.getAmountAsLong() == 100_000L,
                    "past 10 Static it sold: " + third);
            helper.assertTrue(Tuft.get(player) == before, "the discharge took tuft");
            helper.assertTrue(Conditions.has(player, ElectricContent.STUNNED.getId()),
                    "the discharge did not Stun the seller");
        } finally {
            Exchange.setStatic(player, 0.0);
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Shock. First cast hurts and leaves `Charged`; a second **Stuns**.
    private static void shockChargesThenStuns(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1.0, 5.5));
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(7.5, 1.45, 5.5));

        try {
            float health = pig.getHealth();
            castPaid(helper, player, "shock", null);
            helper.assertTrue(pig.getHealth() < health, "Shock did not hurt the pig");
            helper.assertTrue(Conditions.has(pig, ElectricContent.CHARGED.getId()),
                    "Shock did not leave the pig Charged");

            // Clear the hurt cooldown so the second Shock lands.
            pig.setInvulnerableTime(0);
            castPaid(helper, player, "shock", null);
            helper.assertTrue(Conditions.has(pig, ElectricContent.STUNNED.getId()),
                    "a Shock on a Charged pig did not Stun it");
        } finally {
            leave(helper, player);
            pig.discard();
        }

        helper.succeed();
    }

    /// Earthing on the ground Grounds the caster and drains `Charged`.
    private static void earthingDrainsCharge(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1.0, 5.5), new Vec3(9.0, 2.0, 5.5));

        try {
            // Earthing is checked on the ground, so the flag is set by hand rather than left to
            // physics.
            player.setOnGround(true);
            // Charged is applied for 200 ticks so it is still present when Earthing is cast.
            Conditions.apply(player, ElectricContent.CHARGED.get(), 1, 200, Origin.unknown(player));

            castPaid(helper, player, "earthing", null);
            helper.assertTrue(Conditions.has(player, ElectricContent.GROUNDED.getId()),
                    "Earthing did not Ground the caster");
            helper.assertTrue(!Conditions.has(player, ElectricContent.CHARGED.getId()),
                    "Earthing did not drain the charge");
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Pull Iron pulls the caster toward an iron block.
    private static void pullIron(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(9, 1, 5, Blocks.IRON_BLOCK);
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(9.5, 1.5, 5.5));

        try {
            // Zeroing motion first means any +x velocity comes from the pull. The iron is at x = 9
            // and the caster at x = 2.5, so the pull points along +x.
            player.setDeltaMovement(Vec3.ZERO);
            castPaid(helper, player, "pull_iron", null);
            helper.assertTrue(player.getDeltaMovement().x > 0.2,
                    "the caster was not pulled to the iron: " + text(player.getDeltaMovement()));
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// Call Lightning needs a thunderstorm; without one it **refuses** and
    /// takes no tuft.
    private static void callLightningNeedsStorm(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(2.5, 1.0, 5.5), new Vec3(9.0, 1.0, 5.5));

        try {
            float tuft = Tuft.get(player);
            boolean cast = SpellCaster.cast(player, example("call_lightning"), null, true);
            // The result depends on the test level's weather, so both cases are checked rather
            // than forcing a storm.
            if (helper.getLevel().isThundering()) {
                helper.assertTrue(cast, "Call Lightning was refused in a thunderstorm");
            } else {
                // Without a storm the cast must fail and the tank must be exactly as it was.
                helper.assertTrue(!cast && Tuft.get(player) == tuft,
                        "Call Lightning went off, or took tuft, with no storm");
            }
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    // ---- practice -----------------------------------------------------------

    /// Anchor Stones: nought with no partner, then a hold between two.
    private static void anchorStones(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, SpaceContent.ANCHOR_STONE.get());
        ServerLevel level = helper.getLevel();
        BlockPos abs = helper.absolutePos(at);
        // The partner is placed 600 blocks along x, inside the 16 to 1024 distance range passed to
        // partner below.
        BlockPos far = abs.offset(600, 0, 0);

        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(5.5, 1.5, 5.5));
        try {
            helper.assertTrue(Anchors.get(level).all().contains(abs),
                    "the Anchor Stone did not list itself");

            PracticeBlockEntity anchor = practice(helper, at);
            // 61 seconds is one past a minute, so a once-a-minute yield has had its full minute.
            run(helper, at, anchor, 61);
            // A lone stone may only have stored chips if the level already holds a partner for it.
            // So a stray anchor left in the level does not fail this check.
            helper.assertTrue(anchor.stored() == 0
                            || Anchors.get(level).partner(level, abs, 16.0, 1024.0) != null,
                    "a lone Anchor Stone made Anchor Chips");

            Anchors.get(level).add(far);
            run(helper, at, anchor, 61);
            helper.assertTrue(anchor.stored() >= 1,
                    "a held fold made no Anchor Chip in a minute: " + anchor.stored());

            // Taking the first chip gives Practised in Space.
            anchor.take(level, player);
            helper.assertTrue(Grimoire.of(player).has(School.SPACE, Mark.PRACTISED),
                    "the first Anchor Chip did not give Practised");
        } finally {
            // The extra anchor is removed even on failure, so it cannot pair with stones in later
            // tests.
            Anchors.get(level).remove(far);
            leave(helper, player);
        }

        helper.succeed();
    }

    /// The Hourglass is idle at noon and runs at dusk.
    private static void hourglassAtDusk(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, TimeContent.HOURGLASS.get());
        ServerLevel level = helper.getLevel();
        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(5.5, 1.5, 5.5));

        long clock = level.getDefaultClockTime();
        try {
            PracticeBlockEntity glass = practice(helper, at);

            // Rounds the clock down to the start of its 24,000-tick day. Adding 6,000 gives noon
            // of that day and 12,000 gives dusk, without moving to another day. For example, a
            // clock of 30,500 gives day 24,000, noon 30,000 and dusk 36,000.
            long day = Math.floorDiv(clock, 24_000L) * 24_000L;
            helper.setTime(day + 6_000);
            run(helper, at, glass, 61);
            helper.assertTrue(glass.stored() == 0, "the Hourglass ran at noon");

            helper.setTime(day + 12_000);
            run(helper, at, glass, 61);
            helper.assertTrue(glass.stored() >= 2,
                    "the Hourglass made too little at dusk: " + glass.stored());

            glass.take(level, player);
            helper.assertTrue(Grimoire.of(player).has(School.TIME, Mark.PRACTISED),
                    "the first Hourglass Sand did not give Practised");
        } finally {
            // Puts the clock back to what it was, so later tests do not start at dusk.
            helper.setTime(clock);
            leave(helper, player);
        }

        helper.succeed();
    }

    /// The Void Well makes Null Ash within four minutes.
    private static void voidWell(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, VoidContent.VOID_WELL.get());
        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(5.5, 1.5, 5.5));

        try {
            PracticeBlockEntity well = practice(helper, at);
            // 241 seconds is one past four minutes.
            run(helper, at, well, 241);
            helper.assertTrue(well.stored() >= 1,
                    "the Void Well made no Null Ash in four minutes: " + well.stored());

            well.take(helper.getLevel(), player);
            helper.assertTrue(Grimoire.of(player).has(School.VOID, Mark.PRACTISED),
                    "the first Null Ash did not give Practised");
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    /// The Storm Jar makes nothing idle, lights with fuel, fills from a bolt
    /// two blocks up, and gives Practised and Charged Jars on taking.
    private static void stormJar(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, ElectricContent.STORM_JAR.get());
        ServerPlayer player = caster(helper, new Vec3(3.5, 1.0, 5.5), new Vec3(5.5, 1.5, 5.5));

        try {
            PracticeBlockEntity jar = practice(helper, at);

            // No fuel, no charge.
            run(helper, at, jar, 30);
            helper.assertTrue(jar.stored() == 0
                            && !helper.getBlockState(at).getValue(PracticeBlock.LIT),
                    "an idle Storm Jar made charge");

            // Fuel lights it.
            jar.addFuel(20);
            // One tick is run so the block state picks up the fuel and sets LIT.
            run(helper, at, jar, 1);
            helper.assertTrue(helper.getBlockState(at).getValue(PracticeBlock.LIT),
                    "a rubbed Storm Jar is not lit");

            // A bolt two blocks up fills it.
            BlockPos strike = helper.absolutePos(at.above(2));
            // struck reports how many jars the bolt reached; exactly this one must be in range two
            // blocks below.
            int reached = ElectricContent.struck(helper.getLevel(), strike);
            helper.assertTrue(reached == 1 && jar.stored() >= 5,
                    "a bolt 2 blocks up did not fill five jars: " + jar.stored());

            jar.take(helper.getLevel(), player);
            helper.assertTrue(Grimoire.of(player).has(School.ELECTRIC, Mark.PRACTISED),
                    "the first Charged Jar did not give Practised");
            helper.assertTrue(player.getInventory().countItem(ElectricContent.CHARGED_JAR.get()) >= 5,
                    "taking gave no Charged Jars");
        } finally {
            leave(helper, player);
        }

        helper.succeed();
    }

    // ============================================================ internals ==

    private static PracticeBlockEntity practice(GameTestHelper helper, BlockPos at) {
        if (helper.getLevel().getBlockEntity(helper.absolutePos(at)) instanceof PracticeBlockEntity be) {
            return be;
        }
        // A missing or different block entity means the setBlock before it did not place a
        // practice block, so the test stops here.
        throw new IllegalStateException("no practice block entity at " + at);
    }

    /// Drive the block's once-a-second tick by hand, [seconds] times.
    private static void run(GameTestHelper helper, BlockPos at, PracticeBlockEntity practice, int seconds) {
        BlockPos abs = helper.absolutePos(at);
        for (int s = 0; s < seconds; s++) {
            BlockState state = helper.getLevel().getBlockState(abs);
            // The block is read each second, because ticks can change its state (LIT, for one)
            // between seconds.
            practice.tickSecond(helper.getLevel(), abs, state, (PracticeBlock) state.getBlock());
        }
    }

    /// An example spell by id; throws if there is none.
    private static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        if (e == null) {
            // Throws rather than returning null, so a misspelled id fails the test at once.
            throw new IllegalStateException("No example " + id);
        }
        return e.spell();
    }

    /// Cast [id] with a full tank, asserting it is not refused, is cast, and
    /// took its up-front price: exactly, or at least that much when a
    /// `Quote.Kind#PER_TARGET` line carries work.
    private static void castPaid(GameTestHelper helper, ServerPlayer player, String id, LivingEntity forced) {
        Spell spell = example(id);
        // Filled before every cast, so a test's earlier casts never cause a refusal for want of
        // tuft.
        Tuft.fill(player);
        float before = Tuft.get(player);
        // The price is quoted before casting, from a full tank at the caster's place, so the
        // refusal and the up-front amount describe this cast.
        SpellPrice price = SpellPrice.of(player, spell, Place.of(helper.getLevel(), player));
        helper.assertTrue(price.refusal() == null,
                id + " was refused here: " + (price.refusal() == null ? "" : price.refusal().getString()));
        // forced is passed straight through; every call here passes null.
        helper.assertTrue(SpellCaster.cast(player, spell, forced, false), id + " was not cast");

        double spent = before - Tuft.get(player);
        double upFront = price.upFront();
        // Per-target work is paid as it lands: at least the up-front price.
        boolean asItLands = price.lines().stream()
                .anyMatch(l -> l.quote().kind() == Quote.Kind.PER_TARGET && l.quote().work() > 0.0);
        // Per-target work is charged as targets are hit, so only a lower bound holds. Otherwise
        // the spend must match the up-front price within 0.01.
        helper.assertTrue(asItLands ? spent >= upFront - 0.01 : Math.abs(spent - upFront) < 0.01,
                id + " took " + spent + " tuft, not its price " + upFront);
    }

    /// A stone floor under the test area.
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /// A caster: a mock player, tank full, standing and looking as asked.
    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Tuft.fill(player);
        // Teleport first: it sets the rotation, so looking comes after.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet),
                Vec3.ZERO, 0.0f, 0.0f, TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    /// Remove the caster from the server's player list.
    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Mock players stay in the server's player list until removed here. Every test calls this
        // in a finally.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static String text(Vec3 v) {
        // Locale.ROOT keeps a '.' as the decimal mark in messages whatever the machine's locale.
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    // ============================================================= plumbing ==

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // Game tests are registered when the event fires, using the test functions FUNCTIONS has
        // put on the bus.
        modBus.addListener(FabricGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("fabric"),
                new TestEnvironmentDefinition.AllOf());
        // Every test shares the "fabric" environment and the PEN structure, takes its own max
        // ticks from TESTS, and is registered unrotated.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    /**
     * Holds only static tests and registration, so it has no instances.
     */
    private FabricGameTests() {
    }
}
