package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.SummonTesting;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.necromancy.Command;
import com.melnevex.magic.school.necromancy.NecroContent;
import com.melnevex.magic.school.necromancy.NecromancyGameTests;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for Xenomancy.
 *
 * <h2>What is tested</h2>
 * <ul>
 *   <li><b>The binding Circle is drawn in chalk.</b> Tier 1 needs one complete
 *       ring, tier 2 two, and a broken first ring leaves no tier.</li>
 *   <li><b>The pact stands, is paid, and is kept.</b> The being bears its name, is
 *       bound, takes up Command by its weight, takes its wage, comes back when left
 *       behind, and a kept pact yields a Pact Seal; the first Pact Seal gives
 *       Practised.</li>
 *   <li><b>A broken pact turns the being Unbound.</b> It stays for a minute,
 *       carries no bond, turns on its caster, and the caster carries Broken Pact
 *       until reparation is made; reparation grows 1x, 2x, 10x with breaches.</li>
 *   <li><b>A circle too small does not bind.</b> The being that answers is
 *       Unbound and under no pact.</li>
 *   <li><b>Naming binds.</b> A pact being named with a tag and a Pact Seal becomes
 *       its namer's subordinate, free of pact and Command; raised and called
 *       servants take no name.</li>
 *   <li><b>Call makes a servitor.</b> It holds thirty seconds, comes back, keeps
 *       the seal, and one called at a teammate does not turn on them.</li>
 *   <li><b>Bind makes a tool.</b> It needs a free hand, gives a bound Fold pick
 *       that never lies in the world, and goes when spent.</li>
 *   <li><b>Banish sends something home.</b> It sends a called being home and
 *       sends an Unbound one back.</li>
 * </ul>
 */
public final class XenomancyGameTests {

    /**
     * Every test is placed in this one structure. Its namespace matches the one used by id(),
     * FUNCTIONS and the environment.
     */
    private static final Identifier PEN =
            Identifier.fromNamespaceAndPath("melnevex_magic", "pen");

    /** How each summon ended, by its UUID, as the end events report it. */
    private static final Map<UUID, Summon.End> ENDS = new ConcurrentHashMap<>();

    /** Where every test draws its circle, relative to the test structure. */
    private static final BlockPos CIRCLE = new BlockPos(5, 1, 5);

    // ---------------------------------------------------------------- registration

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * These two maps share the same keys. A LinkedHashMap keeps tests registered in the order they
     * were added. A function and its test find each other only by name, so both maps must be
     * filled through add().
     */
    private static final Map<String, Consumer<GameTestHelper>> BODIES = new LinkedHashMap<>();
    /**
     * Maximum ticks per test. Call and Banish get 40 because they first idle two ticks in a
     * sequence.
     */
    private static final Map<String, Integer> CASES = new LinkedHashMap<>();

    static {
        add("xeno_circle_tiers", XenomancyGameTests::circleTiers, 20);
        add("xeno_pact_signs_returns_and_keeps", XenomancyGameTests::pactSignsReturnsAndKeeps, 20);
        add("xeno_broken_pact_goes_unbound", XenomancyGameTests::brokenPactGoesUnbound, 20);
        add("xeno_small_circle_calls_unbound", XenomancyGameTests::smallCircleCallsUnbound, 20);
        add("xeno_naming_makes_permanent", XenomancyGameTests::namingMakesPermanent, 20);
        add("xeno_call_servitor", XenomancyGameTests::callServitor, 40);
        add("xeno_bound_tool", XenomancyGameTests::boundTool, 20);
        add("xeno_banish", XenomancyGameTests::banish, 40);
    }

    /**
     * The name becomes both the test function's registry path and the test id. It must be unique
     * within the namespace, or a later add replaces the earlier body and its tick limit.
     */
    private static void add(String name, Consumer<GameTestHelper> body, int ticks) {
        CASES.put(name, ticks);
        BODIES.put(name, body);
    }

    static void install(IEventBus modBus) {
        // Each body runs inside NecromancyGameTests.open. standIn() runs before the body every
        // time, so the seals' beings are husks for whichever test runs first.
        BODIES.forEach((name, body) ->
                FUNCTIONS.register(name, () -> helper ->
                        NecromancyGameTests.open(() -> {
                            standIn();
                            body.accept(helper);
                        }).run()));
        // The deferred register must be filled before it is attached to the mod bus. That is why
        // all the registering is done first.
        FUNCTIONS.register(modBus);
        // The tests themselves are registered later, from RegisterGameTestsEvent, against
        // functions that by then exist under the same ids.
        modBus.addListener(XenomancyGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // This listener is added each time the event fires. ENDS only keeps the last end reason
        // per UUID, so a repeat listener writes the same value again.
        NeoForge.EVENT_BUS.addListener(
                (Consumer<SummonEvent.Ended>) ended -> ENDS.put(ended.getSummon().getUUID(), ended.getReason()));

        Holder<TestEnvironmentDefinition<?>> environment = event
                .registerEnvironment(Identifier.fromNamespaceAndPath("melnevex_magic", "xenomancy"),
                        new TestEnvironmentDefinition.AllOf());

        // Each test refers to its function by a ResourceKey built from the same id. The tick limit
        // comes from CASES. It has no setup ticks, is required, and is not rotated.
        CASES.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // ---------------------------------------------------------------- circles

    private static void circleTiers(GameTestHelper helper) {
        // The floor is laid first, so the chalk and the circle have something to stand on.
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        helper.setBlock(CIRCLE, XenoContent.BINDING_CIRCLE.get());
        BlockPos abs = helper.absolutePos(CIRCLE);

        // With no chalk, tier is 0, not 1. A ring must be complete to count.
        helper.assertTrue(BindingCircleBlock.tier(level, abs) == 0,
                "a bare circle has a tier");

        // Each ring is 4 lines longer than the one inside it: 8, 12, 16. chalk() relies on ring()
        // to say which blocks to fill.
        helper.assertTrue(BindingCircleBlock.ring(abs, 1).size() == 8
                        && BindingCircleBlock.ring(abs, 2).size() == 12
                        && BindingCircleBlock.ring(abs, 3).size() == 16,
                "the rings are not 8, 12 and 16 lines");

        chalk(helper, 1);
        helper.assertTrue(BindingCircleBlock.tier(level, abs) == 1,
                "one ring is not tier 1");

        chalk(helper, 2);
        helper.assertTrue(BindingCircleBlock.tier(level, abs) == 2,
                "two rings are not tier 2");

        // One missing line breaks the first ring, and with it the circle.
        level.removeBlock(BindingCircleBlock.ring(abs, 1).getFirst(), false);
        // Ring 2 is still whole here. This shows that tier counts rings outward from the first and
        // stops at the first broken one, rather than counting whole rings.
        helper.assertTrue(BindingCircleBlock.tier(level, abs) == 0,
                "a broken first ring still holds");

        helper.succeed();
    }

    // ---------------------------------------------------------------- pacts

    private static void pactSignsReturnsAndKeeps(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        circle(helper, 1);

        ServerPlayer player = SummonTesting.caster(helper, "pact", new Vec3(2.5, 1.0, 2.5));
        try {
            // Two Writs and eight coal give known starting counts. Signing takes one of each (2 to
            // 1, 8 to 7), and the wage later takes one more coal (7 to 6).
            give(player, new ItemStack(XenoContent.WRIT.get(), 2), new ItemStack(Items.COAL, 8));

            Pacts.Signed signed = Pacts.sign(player, level, helper.absolutePos(CIRCLE), Seals.EMBERKIN);
            helper.assertTrue(signed.being() != null && !signed.unbound(),
                    "the pact was not signed: " + signed.message().getString());
            Mob being = signed.being();
            // AI is turned off so the being stays put and does not wander off or fight while the
            // pact is ticked.
            being.setNoAi(true);

            PactBook book = Pacts.book(player);
            helper.assertTrue(book.pacts().size() == 1, "the pact is not in the book");
            PactBook.Pact pact = book.pacts().getFirst();
            helper.assertTrue(Bonds.of(being).map(b -> b.kind().equals(XenoContent.PACT_BOND.id()))
                    .orElse(false), "the being is not bound by a pact");
            // The pact's own term is tracked by the pact book, not by Core's summon timer. Only
            // the RETURN away-rule is left to Summons.
            helper.assertTrue(Summons.of(being).map(s -> s.away() == Summon.Away.RETURN && !s.timed())
                    .orElse(false), "a pact being does not come back when left behind, or its pact is timed by Core");

            helper.assertTrue(count(player, Items.COAL) == 7
                            && count(player, XenoContent.WRIT.get()) == 1,
                    "signing did not take a Writ and a coal");

            // A pact being takes up Command by its weight.
            helper.assertTrue(Command.used(player.getUUID()) == Command.weight(being.getType()),
                    "the pact being uses no Command");
            helper.assertTrue(Grimoire.of(player).met(School.XENOMANCY),
                    "signing did not meet Xenomancy");
            helper.assertTrue(being.hasCustomName() && being.getCustomName().getString().equals(pact.name()),
                    "the being does not bear its name");

            // A kept pact yields a Pact Seal, and the first is Practised.
            PracticeBlockEntity circle = NecromancyGameTests.practice(helper, CIRCLE);
            // The assertion only needs at least one stored seal, so the run length leaves room to
            // spare.
            NecromancyGameTests.run(helper, CIRCLE, circle, 181);
            helper.assertTrue(circle.stored() >= 1,
                    "three minutes of a kept pact left no Pact Seal: " + circle.stored());
            // Taking the seal from the practice circle is what grants Practised. Having it stored
            // is not enough.
            circle.take(level, player);
            helper.assertTrue(Grimoire.of(player).has(School.XENOMANCY, Mark.PRACTISED),
                    "the first Pact Seal did not give Practised");

            // A minute is paid.
            Pacts.tick(player, 1_200);
            // After the wage is paid the pact must not be due. Otherwise the next unpaid minute
            // would break it.
            helper.assertTrue(count(player, Items.COAL) == 6 && !pact.due(),
                    "the minute's wage was not paid: coal " + count(player, Items.COAL));

            // A being left behind is called back to its caster, not lost.
            Summons.end(being, Summon.End.LEFT_BEHIND);
            // Ending the summon as LEFT_BEHIND detaches the mob from the pact right away. The pact
            // itself stays in the book.
            helper.assertTrue(pact.being() == null, "a being that was left behind is still the pact's");
            Pacts.tick(player, 40);
            // The being returned is a new mob, not the old one. That is why back is compared
            // against being.
            Mob back = Pacts.beingOf(player, pact);
            helper.assertTrue(back != null && back != being,
                    "the pact being was not called back to its caster");
            back.setNoAi(true);

            // A served term ends the pact, and the being goes home.
            pact.termLeft = 20;
            // termLeft is set to exactly the ticks about to pass, so the term runs out in this
            // single call.
            Pacts.tick(player, 20);
            helper.assertTrue(book.pacts().isEmpty(), "a served term did not end the pact");
            helper.assertTrue(back.isRemoved() && ENDS.get(back.getUUID()) == Summon.End.DISMISSED,
                    "the being did not go home: " + ENDS.get(back.getUUID()));
            helper.assertTrue(!Conditions.has(player, XenoContent.BROKEN_PACT.getId()),
                    "a kept pact left Broken Pact");
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    private static void brokenPactGoesUnbound(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        circle(helper, 1);

        ServerPlayer player = SummonTesting.caster(helper, "brk", new Vec3(2.5, 1.0, 2.5));
        try {
            // One coal is used up by signing, so the caster has nothing left for the first wage.
            give(player, new ItemStack(XenoContent.WRIT.get(), 1), new ItemStack(Items.COAL, 1));
            Pacts.Signed signed = Pacts.sign(player, level, helper.absolutePos(CIRCLE), Seals.EMBERKIN);
            helper.assertTrue(signed.being() != null && !signed.unbound(),
                    "the pact was not signed: " + signed.message().getString());
            Mob being = signed.being();
            being.setNoAi(true);

            PactBook book = Pacts.book(player);
            PactBook.Pact pact = book.pacts().getFirst();

            // The caster cannot pay, so the wage comes due.
            Pacts.tick(player, 1_200);
            // The first unpaid minute only marks the wage as due. The pact is still in the book.
            helper.assertTrue(pact.due() && book.pacts().contains(pact),
                    "an unpaid wage is not due");

            // Another unpaid minute breaks the pact: the being goes Unbound.
            Pacts.tick(player, 1_200);
            helper.assertTrue(book.pacts().isEmpty(), "the pact outlived its grace");
            helper.assertTrue(!Summons.summoned(being) && Bonds.of(being).isEmpty()
                            && Unbound.is(being), "the being is not Unbound");
            // Unbound lasts 1 200 ticks, which is 60 s at 20 ticks a second, counted from the game
            // time of the breach.
            helper.assertTrue(Unbound.until(being) - level.getGameTime() == 1_200,
                    "Unbound does not last 60 s");
            // It bears the caster no goodwill.
            helper.assertTrue(being.getTarget() == player, "the Unbound being did not turn on its caster");
            helper.assertTrue(Conditions.has(player, XenoContent.BROKEN_PACT.getId()),
                    "the caster does not carry Broken Pact");
            // A first breach owes one wage and records a breach count of 1.
            helper.assertTrue(book.owed().map(w -> w.count() == 1).orElse(false) && book.breaches() == 1,
                    "a first breach does not owe one wage");
            // While Broken Pact holds, the next pact's first wage is doubled from one to two.
            helper.assertTrue(Pacts.firstWage(player, Seals.EMBERKIN).count() == 2,
                    "Broken Pact does not raise the next wage");

            // Reparation ends it.
            helper.assertTrue(Pacts.repair(player, new ItemStack(Items.COAL, 1)),
                    "reparation was not taken");
            helper.assertTrue(!Conditions.has(player, XenoContent.BROKEN_PACT.getId())
                            && book.owed().isEmpty(),
                    "reparation did not end Broken Pact");

            // An Unbound being goes after its minute.
            Unbound.age(being, 1_200);
            Unbound.expire(level.getServer());
            helper.assertTrue(being.isRemoved() && !Unbound.is(being),
                    "the Unbound being did not go after its minute");

            // Reparation grows with breaches.
            helper.assertTrue(Pacts.reparationTimes(1) == 1 && Pacts.reparationTimes(2) == 2
                            && Pacts.reparationTimes(3) == 10,
                    "reparation does not grow 1x, 2x, 10x");
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * A circle too small does not bind what answers it. The being is not
     * refused; it comes Unbound, and is sent back.
     */
    private static void smallCircleCallsUnbound(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        circle(helper, 1);

        // The caster stands at a different spot from the other pact tests. A gold ingot is given
        // instead of coal for the Brimwarden.
        ServerPlayer player = SummonTesting.caster(helper, "small", new Vec3(1.5, 1.0, 1.5));
        try {
            give(player, new ItemStack(XenoContent.WRIT.get(), 1), new ItemStack(Items.GOLD_INGOT, 1));

            // A tier-1 circle is too small to bind the Brimwarden.
            Pacts.Signed signed = Pacts.sign(player, level, helper.absolutePos(CIRCLE), Seals.BRIMWARDEN);
            // Signing still returns a being. unbound() is how a failed binding is told apart from
            // a refusal.
            helper.assertTrue(signed.being() != null && signed.unbound(),
                    "a circle too small did not call the being Unbound: " + signed.message().getString());

            // No pact: the being is under no contract.
            helper.assertTrue(Pacts.book(player).pacts().isEmpty()
                            && Unbound.is(signed.being()) && !Summons.summoned(signed.being()),
                    "a being called through too small a circle is under a pact");

            // The loose being is sent back here so it does not stay in the structure after the
            // test.
            Unbound.sendBack(signed.being());
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Naming a pact being binds it to its namer as a subordinate. Raised or
     * called servants refuse a name.
     */
    private static void namingMakesPermanent(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        circle(helper, 1);

        ServerPlayer player = SummonTesting.caster(helper, "name", new Vec3(2.5, 1.0, 2.5));
        try {
            // Two coal cover signing plus one wage. No seal is given yet, so the first naming must
            // fail.
            give(player, new ItemStack(XenoContent.WRIT.get(), 1), new ItemStack(Items.COAL, 2));
            Mob being = Pacts.sign(player, level, helper.absolutePos(CIRCLE), Seals.EMBERKIN).being();
            helper.assertTrue(being != null, "the pact was not signed");
            being.setNoAi(true);

            ItemStack tag = new ItemStack(Items.NAME_TAG);
            tag.set(DataComponents.CUSTOM_NAME, Component.literal("Cinder"));

            // No seal, no name: a pact being is nameless until its caster spends
            // a seal on it.
            helper.assertTrue(!Pacts.name(player, being, tag) && Summons.summoned(being),
                    "a being was named without a Pact Seal");

            give(player, new ItemStack(XenoContent.PACT_SEAL.get(), 1));
            helper.assertTrue(Pacts.name(player, being, tag),
                    "a pact being with a tag and a seal was not named");

            // Naming binds: the being is no longer a summon, and is bound to its
            // namer by the subordinate bond.
            helper.assertTrue(!Summons.summoned(being) && !being.isRemoved(),
                    "a named being is still a summon, or it left");
            helper.assertTrue(Bonds.of(being).map(b -> b.kind().equals(BondKinds.SUBORDINATE.id()))
                            .orElse(false) && Bonds.boundTo(being, player),
                    "a named being is not its namer's subordinate");
            helper.assertTrue("Cinder".equals(being.getCustomName().getString()),
                    "the being did not take its name");

            // The pact lapses, and no Command is spent.
            helper.assertTrue(Pacts.book(player).pacts().isEmpty() && Command.used(player.getUUID()) == 0,
                    "a named being still owes a pact or uses Command");

            // Naming uses up the tag and the seal.
            helper.assertTrue(tag.isEmpty() && count(player, XenoContent.PACT_SEAL.get()) == 0,
                    "naming did not take the tag and the seal");

            // The named being is held by a full bond.
            Bonds.Tie tie = Bonds.tie(being);
            helper.assertTrue(tie == Bonds.Tie.BOUND, "a named being is not bound: " + tie);

            // Banish does not send a named being away.
            NecromancyGameTests.attune(player, School.XENOMANCY);
            NecromancyGameTests.aim(player, being.getEyePosition());
            // The caster is attuned and aiming, so a failure here is Banish leaving a named being
            // alone, not a failed cast.
            NecromancyGameTests.cast(player, "banish");
            helper.assertTrue(!being.isRemoved(), "Banish sent a named being away");

            // Raised or called servants refuse a name.
            ItemStack tag2 = new ItemStack(Items.NAME_TAG);
            tag2.set(DataComponents.CUSTOM_NAME, Component.literal("Bones"));

            // Both servants get a seal given first, so that their refusal comes from their bond
            // kind and not from a missing seal.
            Mob raised = SummonTesting.summon(helper, player, EntityTypes.HUSK,
                    new BlockPos(8, 1, 8), Summons.Terms.lastingSeconds(60).bond(NecroContent.RAISED_BOND), m -> m.setNoAi(true));
            Mob called = SummonTesting.summon(helper, player, EntityTypes.HUSK,
                    new BlockPos(8, 1, 2), Summons.Terms.lastingSeconds(60).bond(XenoContent.CALLED_BOND), m -> m.setNoAi(true));

            give(player, new ItemStack(XenoContent.PACT_SEAL.get(), 1));
            helper.assertTrue(!Pacts.name(player, raised, tag2) && Summons.summoned(raised) && !raised.hasCustomName(),
                    "a raised servant took a name");
            // tag2 is reused for the called servant because the raised one's refusal did not
            // consume it.
            helper.assertTrue(!Pacts.name(player, called, tag2) && Summons.summoned(called),
                    "a called servant took a name");
            // The named being is no longer a summon, so leaving would not remove it. It is
            // discarded by hand.
            being.discard();
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------- servitors

    private static void callServitor(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);
        ServerPlayer player = SummonTesting.caster(helper, "call", new Vec3(2.5, 1.0, 5.5));
        ServerPlayer mate = SummonTesting.caster(helper, "mate", new Vec3(5.5, 1.0, 5.5));
        Runnable cleanUp = NecromancyGameTests.team(helper, player, mate);
        // When team() gives null, the test returns without running the sequence or cleanup.
        if (cleanUp == null) {
            return;
        }
        // Two idle ticks pass before the checks, so both players are in place before anything is
        // cast.
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(NecromancyGameTests.open(() -> {
                    try {
                ServerLevel level = helper.getLevel();
                NecromancyGameTests.look(helper, player, new Vec3(3.5, 1.0, 8.5));

                // Every called being needs its seal.
                helper.assertTrue(!NecromancyGameTests.cast(player, "call_servitor"),
                        "Call went off without the Emberkin's seal");

                give(player, new ItemStack(XenoContent.EMBERKIN_SEAL.get()));
                helper.assertTrue(NecromancyGameTests.cast(player, "call_servitor"),
                        "Call was not cast with the seal");

                List<Mob> mine = Summons.summonsOf(player.getUUID());
                helper.assertTrue(mine.size() == 1, "Call called " + mine.size() + " beings");
                Mob servitor = mine.getFirst();
                servitor.setNoAi(true);

                Summon terms = Summons.of(servitor).orElseThrow();
                // Thirty seconds is 600 ticks. Two ticks of slack allow for the ticks the sequence
                // has already spent.
                helper.assertTrue(Math.abs(terms.ticksLeft(level.getGameTime()) - 600) <= 2
                                && terms.away() == Summon.Away.RETURN,
                        "the servitor does not hold 30 s and come back: " + terms);
                helper.assertTrue(Bonds.of(servitor).map(b -> b.kind().equals(XenoContent.CALLED_BOND.id()))
                        .orElse(false), "the servitor is not called");

                // Call does not use up the seal.
                helper.assertTrue(count(player, XenoContent.EMBERKIN_SEAL.get()) == 1,
                        "Call used up the seal");

                // A servitor called at a teammate follows rather than attacks.
                NecromancyGameTests.aim(player, mate.getEyePosition());
                helper.assertTrue(NecromancyGameTests.cast(player, "call_servitor"),
                        "Call at a teammate was not cast");
                // This relies on summonsOf listing the newest summon last.
                Mob second = Summons.summonsOf(player.getUUID()).getLast();
                second.setNoAi(true);
                // Aiming at a teammate gives a FOLLOW order, not a target.
                helper.assertTrue(Summons.order(second).kind() == Summon.Order.Kind.FOLLOW
                                && second.getTarget() != mate,
                        "a servitor called at a teammate turned on them");
                    } finally {
                        cleanUp.run();
                    }
                }))
                .thenSucceed();
    }

    private static void boundTool(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerLevel level = helper.getLevel();
        ServerPlayer player = SummonTesting.caster(helper, "bind", new Vec3(2.5, 1.0, 5.5));
        try {
            NecromancyGameTests.attune(player, School.XENOMANCY);
            NecromancyGameTests.look(helper, player, new Vec3(4.5, 1.0, 5.5));

            // Bind makes a bound tool in the hand.
            helper.assertTrue(NecromancyGameTests.cast(player, "bound_tool"),
                    "Bind was not cast");
            ItemStack tool = player.getMainHandItem();
            helper.assertTrue(tool.is(XenoContent.FOLD_PICK.get())
                            && BoundTools.boundTo(tool, player.getUUID()),
                    "Bind put no bound Fold pick in hand: " + tool);

            // A dropped Fold tool does not stay in the world.
            ItemEntity dropped = new ItemEntity(level, player.getX(), player.getY(), player.getZ(), tool.copy());
            // The check runs right after adding the entity, so a Fold tool must be removed as it
            // enters the world, not on a later tick.
            level.addFreshEntity(dropped);
            helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(player.blockPosition()).inflate(3),
                            e -> e.getItem().getItem() instanceof BoundToolItem).isEmpty(),
                    "a dropped Fold tool lies in the world");

            // A Fold tool whose time has run out goes.
            tool.set(XenoContent.BOUND.get(), new XenoContent.Bound(player.getUUID(), level.getGameTime() - 1));
            // The expiry is one tick in the past, so a single inventory tick is enough to empty
            // the stack.
            tool.getItem().inventoryTick(tool, level, player, EquipmentSlot.MAINHAND);
            helper.assertTrue(tool.isEmpty(), "a spent Fold tool stayed");

            // Bind needs a free hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
            // Both hands are filled. A free off hand alone would still let Bind cast.
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIRT));
            helper.assertTrue(!NecromancyGameTests.cast(player, "bound_tool"),
                    "Bind went off with both hands full");
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    private static void banish(GameTestHelper helper) {
        NecromancyGameTests.floor(helper);

        ServerPlayer player = SummonTesting.caster(helper, "ban", new Vec3(2.5, 1.0, 5.5));
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(NecromancyGameTests.open(() -> {
                    try {
                NecromancyGameTests.attune(player, School.XENOMANCY);

                // A called servitor is sent home.
                Mob servitor = SummonTesting.summon(helper, player, Seals.EMBERKIN.type().orElseThrow(),
                        new BlockPos(6, 1, 5), Summons.Terms.lastingSeconds(30).returning()
                                .bond(XenoContent.CALLED_BOND), m -> m.setNoAi(true));
                NecromancyGameTests.aim(player, servitor.getEyePosition());

                helper.assertTrue(NecromancyGameTests.cast(player, "banish"),
                        "Banish was not cast at a servitor");
                helper.assertTrue(servitor.isRemoved()
                                && ENDS.get(servitor.getUUID()) == Summon.End.DISMISSED,
                        "the servitor was not sent home");

                // An Unbound being is sent back.
                Mob loose = SummonTesting.summon(helper, player, Seals.EMBERKIN.type().orElseThrow(),
                        new BlockPos(6, 1, 5), Summons.Terms.lastingSeconds(30).bond(XenoContent.CALLED_BOND), m -> m.setNoAi(true));
                // The servitor is turned Unbound here, so Banish must take the Unbound path, not
                // the called path.
                Unbound.loose(loose, null);
                NecromancyGameTests.aim(player, loose.getEyePosition());

                helper.assertTrue(NecromancyGameTests.cast(player, "banish"),
                        "Banish was not cast at an Unbound being");
                // Sending back clears the Unbound state as well as removing the mob.
                helper.assertTrue(loose.isRemoved() && !Unbound.is(loose),
                        "the Unbound being was not sent back");
                    } finally {
                        SummonTesting.leave(helper, player);
                    }
                }))
                .thenSucceed();
    }

    // ---------------------------------------------------------------- scaffolding

    /** Let a husk stand in for the seals' beings in tests. */
    static void standIn() {
        // The husk replaces every seal's entity type, so the tests do not depend on the beings'
        // own types.
        Seals.standInForTests(EntityTypes.HUSK);
    }

    /**
     * Draw the Circle at {@link #CIRCLE} with {@code rings} complete rings of
     * chalk.
     */
    static void circle(GameTestHelper helper, int rings) {
        // Rings are chalked from 1 outward. That is the order in which tier counts them.
        helper.setBlock(CIRCLE, XenoContent.BINDING_CIRCLE.get());
        for (int r = 1; r <= rings; r++) {
            chalk(helper, r);
        }
    }

    /** Chalk one whole ring of the circle. */
    static void chalk(GameTestHelper helper, int ring) {
        for (BlockPos p : BindingCircleBlock.ring(helper.absolutePos(CIRCLE), ring)) {
            // setBlockAndUpdate notifies neighbours, so the circle can notice each new chalk line.
            helper.getLevel().setBlockAndUpdate(p, XenoContent.CHALK_LINE.get().defaultBlockState());
        }
    }

    /** Put the stacks in the player's inventory. */
    static void give(ServerPlayer player, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            // Inventory.add changes the stack it is given. A stack that does not fit stays outside
            // the inventory.
            player.getInventory().add(s);
        }
    }

    static int count(ServerPlayer player, Item item) {
        return player.getInventory().countItem(item);
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private XenomancyGameTests() {
    }
}
