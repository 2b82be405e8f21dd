/*
 * Registers six NeoForge game tests for the pestilence school and runs them on a live server.
 * install must be given the mod bus: it registers each test body as a test function and adds a
 * listener that turns every entry in CASES into a test instance, sharing one environment and the
 * PEN structure. Each body is wrapped so it runs against an empty caster progress. Bodies spawn
 * pigs, build a connected player, and drive vials, the culture jar and spells, mostly through
 * direct method calls. The shared helpers at the bottom then count what the player carries and
 * disconnect the player in a finally block.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.IllnessSystem;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.CastLedger;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.Targets;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Contagion and sampling, on a real server.
 *
 * <p>The test functions and their test instances are registered from the mod's own bus.
 *
 * <p>Every case mints a player by constructing one directly, connects them, and
 * disconnects them again. Each case runs against {@link CasterProgress#NONE} and
 * charges what it needs from there.
 */
public final class PestilenceGameTests {

    /**
     * Structure id melnevex_magic:pen, passed as the structure of every test instance built in
     * register.
     */
    private static final Identifier PEN = id("pen");

    /**
     * Test functions live in the game's test-function registry under the melnevex_magic namespace.
     * Each name here must match a key in CASES, because register looks the function up by a
     * ResourceKey built from that same name.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * A LinkedHashMap, so register walks the tests in the order they are put below.
     */
    private static final Map<String, Integer> CASES = new LinkedHashMap<>();

    static {
        // Test name to its time limit in ticks.
        CASES.put("pestilence_vial_samples_the_sick", 100);
        CASES.put("pestilence_jar_inoculates_and_ripens", 100);
        CASES.put("pestilence_sicken_needs_a_survived_strain", 100);
        // The casting test gets 200 ticks, twice the limit of the others.
        CASES.put("pestilence_cast_strain_is_bound_and_leaves_immunity", 200);
        CASES.put("pestilence_culture_keeps_foul_food_down", 100);
        CASES.put("pestilence_phage_ends_an_illness", 100);
    }

    /**
     * Static holder only; nothing creates an instance.
     */
    private PestilenceGameTests() {}

    /**
     * The six names here must match the keys of CASES. A CASES entry with no function would point
     * at an unregistered key, and a function with no CASES entry never runs.
     * FUNCTIONS.register(modBus) attaches the deferred register; the listener adds the test
     * instances once the event fires.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register("pestilence_vial_samples_the_sick",
            () -> wrap(PestilenceGameTests::vialSamplesTheSick));
        FUNCTIONS.register("pestilence_jar_inoculates_and_ripens",
            () -> wrap(PestilenceGameTests::jarInoculatesAndRipens));
        FUNCTIONS.register("pestilence_sicken_needs_a_survived_strain",
            () -> wrap(PestilenceGameTests::sickenNeedsASurvivedStrain));
        FUNCTIONS.register("pestilence_cast_strain_is_bound_and_leaves_immunity",
            () -> wrap(PestilenceGameTests::castStrainIsBound));
        FUNCTIONS.register("pestilence_culture_keeps_foul_food_down",
            () -> wrap(PestilenceGameTests::cultureKeepsFoulFoodDown));
        FUNCTIONS.register("pestilence_phage_ends_an_illness",
            () -> wrap(PestilenceGameTests::phageEndsAnIllness));
        FUNCTIONS.register(modBus);
        modBus.addListener(PestilenceGameTests::register);
    }

    /**
     * Swaps the caster progress for {@link CasterProgress#NONE}, runs the test, and puts
     * the previous progress back afterwards.
     */
    private static Consumer<GameTestHelper> wrap(Consumer<GameTestHelper> body) {
        // For bodies that defer their work through afterVisible, the body returns as soon as it
        // has scheduled its tick callback. This swap therefore covers only the scheduling, which
        // is why afterVisible swaps again on its own.
        return helper -> {
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                body.accept(helper);
            } finally {
                // Runs in finally, so a failed assertion still restores the earlier progress
                // instead of leaving NONE in place for whatever runs next.
                CasterProgress.swap(before);
            }
        };
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment, an AllOf with no members, is registered once and shared by every case.
        Holder<TestEnvironmentDefinition<?>> environment =
            event.registerEnvironment(id("pestilence"),
                new TestEnvironmentDefinition.AllOf());
        // Each case becomes a function-backed instance whose TestData holds the shared
        // environment, PEN, the case's tick limit from CASES, 0 setup ticks, true and no rotation.
        // For example, "pestilence_phage_ends_an_illness" maps to 100 ticks.
        CASES.forEach((name, ticks) -> event.registerTest(id(name),
            new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // ------------------------------------------------------ the interactions

    /**
     * {@code StrainVial.interactLivingEntity}: a vial used on a well pig takes nothing.
     * Used on a pig whose illness is showing, it comes out carrying a sample.
     */
    private static void vialSamplesTheSick(GameTestHelper helper) {
        ServerPlayer player = player(helper, "sampler");
        // Both pigs are spawned without AI at relative positions, one block apart, so neither
        // wanders off before it is used.
        Pig well = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 3));
        Pig sick = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(4, 1, 3));
        // The body waits until the sick pig exists in the level. Sampling and striking then act on
        // an entity the server already tracks.
        afterVisible(helper, sick, () -> {
            try {
                // The stack is put in the hand before the call, so the interaction acts on the
                // stack the player actually holds.
                ItemStack vial = new ItemStack(PestilenceContent.STRAIN_VIAL.get());
                player.setItemInHand(InteractionHand.MAIN_HAND, vial);
                vial.interactLivingEntity(player, well, InteractionHand.MAIN_HAND);
                // carried counts inventory slots holding any strain item; zero here means the well
                // pig gave nothing.
                helper.assertTrue(carried(player) == 0, "a vial took a sample from a well pig");

                // The cold is struck only after the well-pig check, so the first use cannot have
                // sampled a sick animal.
                Illnesses.strike(sick, Illnesses.get(CoreIllnesses.COMMON_COLD).orElseThrow(),
                    Origin.unknown(sick), 400, 0);
                helper.assertTrue(Conditions.has(sick, CoreIllnesses.COMMON_COLD),
                    "the pig did not fall ill");

                // The hand is read again rather than reusing vial, because the first interaction
                // may have replaced the held stack.
                player.getItemInHand(InteractionHand.MAIN_HAND)
                    .interactLivingEntity(player, sick, InteractionHand.MAIN_HAND);
                // Exactly one slot must now carry a strain.
                helper.assertTrue(carried(player) == 1,
                    "a vial took nothing from a pig whose illness was showing");
                // Taking a sample meets the school.
                helper.assertTrue(Grimoire.of(player).met(School.PESTILENCE),
                    "sampling did not meet the school");
                helper.succeed();
            } finally {
                // leave sits in finally inside the tick callback, so the fake player is removed
                // even when an assertion throws.
                leave(helper, player);
            }
        });
    }

    /**
     * {@code CultureJarBlock.useItemOn}, end to end: using a full vial on the jar
     * inoculates the user, food from the off hand feeds the jar, and a sneaking use with
     * a vial bottles the next strain.
     */
    private static void jarInoculatesAndRipens(GameTestHelper helper) {
        ServerPlayer player = player(helper, "grower");
        try {
            // Relative position inside the test structure. helper.setBlock and getBlockEntity take
            // it as is, while the direct block-state calls need the absolute position from
            // absolutePos.
            BlockPos jar = new BlockPos(2, 1, 2);
            helper.setBlock(jar, PestilenceContent.CULTURE_JAR.get().defaultBlockState());
            net.minecraft.server.level.ServerLevel level = helper.getLevel();
            BlockPos at = helper.absolutePos(jar);
            // The state is read once and reused for every use call below. The jar's changing
            // contents are therefore held by its block entity, not by a new state.
            BlockState state = level.getBlockState(at);

            // The first rung of the strain ladder; later steps expect Strains.next to move one
            // rung up from it.
            Identifier first = Strains.LADDER.getFirst();
            player.setItemInHand(InteractionHand.MAIN_HAND, PestilenceContent.vial(first));
            // A full vial in the main hand with no sneaking counts as inoculation, not bottling.
            use(level, state, at, player);
            helper.assertTrue(Conditions.has(player, first),
                "using a full vial on the jar did not take the strain in");
            // orElseThrow makes a missing condition fail loudly here, even though the assertion
            // above already checked for it.
            helper.assertTrue(Illnesses.state(Conditions.get(player, first).orElseThrow()).bound(),
                "an inoculation is not bound: it could spread");

            // Coming through the inoculation leaves immunity and makes the strain castable.
            Conditions.end(player, first, EndReason.EXPIRED);
            // Ending the condition as EXPIRED stands in for recovering from it. Both immunity and
            // Strains.survived must hold afterwards.
            helper.assertTrue(Illnesses.immune(player, first),
                "coming through an inoculation left no immunity");
            helper.assertTrue(Strains.survived(player, first),
                "a strain survived is still not castable");

            // Sneaking with a vial on an unfed jar gives back the same strain.
            player.setItemInHand(InteractionHand.MAIN_HAND, PestilenceContent.vial(first));
            // Sneaking switches the jar from inoculating to bottling.
            player.setShiftKeyDown(true);
            use(level, state, at, player);
            helper.assertTrue(PestilenceContent.strainOf(player.getMainHandItem()) == first,
                "the jar ripened a strain with nothing to feed on");

            // Feed the jar three times from the off hand, then bottle what it grew.
            for (int i = 0; i < 3; i++) {
                // Sneaking is cleared on every pass, so each off-hand use feeds the jar instead of
                // bottling.
                player.setShiftKeyDown(false);
                player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BREAD));
                usedOffhandFood(level, state, at, player);
            }
            player.setShiftKeyDown(true);
            // A fresh vial of the first strain; after three feedings the jar should return the
            // next rung.
            player.setItemInHand(InteractionHand.MAIN_HAND, PestilenceContent.vial(first));
            use(level, state, at, player);

            // orElseThrow fails the test if the first rung has no successor.
            Identifier next = Strains.next(first).orElseThrow();
            // carriedStrain checks every slot and then the main hand, so the ripened vial counts
            // wherever it landed.
            helper.assertTrue(carriedStrain(player, next),
                "a fed jar did not grow " + first + " into " + next);

            // Feed for one ripening ripens one vial of a stack; the rest keep their strain.
            helper.getBlockEntity(jar, PracticeBlockEntity.class).addFuel(Strains.RIPEN_FEED);
            // Feed for exactly one ripening is added straight to the block entity. A stack of two
            // vials is then used, and one of them must stay unripened in the hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, PestilenceContent.vial(first).copyWithCount(2));
            use(level, state, at, player);
            // Count 1 with the first strain still on it means one vial left the stack and the
            // other kept its strain.
            helper.assertTrue(player.getMainHandItem().getCount() == 1
                && first.equals(PestilenceContent.strainOf(player.getMainHandItem())),
                "one ripening's feed ripened a whole stack of vials");
            helper.succeed();
        } finally {
            // Sneaking is reset before leaving, since the player may have been left sneaking by a
            // failed step.
            player.setShiftKeyDown(false);
            leave(helper, player);
        }
    }

    /**
     * {@code Sicken} with a strain its caster never survived fails, charging nothing and
     * making nobody ill.
     */
    private static void sickenNeedsASurvivedStrain(GameTestHelper helper) {
        ServerPlayer player = player(helper, "caster");
        Pig target = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 2));
        afterVisible(helper, target, () -> {
            try {
                Identifier strain = CoreIllnesses.COMMON_COLD;
                // Tuft is set to 100 and read back, so any charge would show as a drop.
                Tuft.set(player, 100);
                // The vial goes in the off hand, where Sicken expects its strain. The player was
                // never immunised, so the strain counts as not survived.
                player.setItemInHand(InteractionHand.OFF_HAND, PestilenceContent.vial(strain));
                // Facing the pig keeps the cast aimed at it, so a refusal cannot be blamed on aim.
                lookAt(player, target);

                float before = Tuft.get(player);
                // The pig is passed to SpellCaster.cast as the target, which exercises the normal
                // cast path rather than fire.
                boolean cast = SpellCaster.cast(player,
                    SpellExamples.byId("sicken").spell(), target, true);
                helper.assertTrue(!cast, "Sicken cast a strain its caster had never survived");
                helper.assertTrue(Tuft.get(player) == before, "a refused cast still charged tuft");
                helper.assertTrue(!Conditions.has(target, strain), "a refused cast still made the pig ill");
                helper.succeed();
            } finally {
                leave(helper, player);
            }
        });
    }

    /**
     * With a survived strain in hand {@code Sicken} casts: the illness it makes is bound,
     * short, does not spread, spends the vial and leaves immunity behind.
     */
    private static void castStrainIsBound(GameTestHelper helper) {
        ServerPlayer player = player(helper, "plague");
        Pig target = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 2));
        Pig beside = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(4, 1, 2));
        afterVisible(helper, beside, () -> {
            try {
                Identifier strain = CoreIllnesses.COMMON_COLD;
                // Immunity for 24000 makes the strain count as survived. Without it the cast is
                // refused, as the test above shows.
                Illnesses.immunise(player, strain, 24000);
                Tuft.set(player, 100);
                player.setItemInHand(InteractionHand.OFF_HAND, PestilenceContent.vial(strain));
                lookAt(player, target);

                helper.assertTrue(SpellCaster.cast(player,
                    SpellExamples.byId("sicken").spell(), target, true), "Sicken did not cast with a survived strain in hand");

                // orElse(null) lets the next assertion report a missing condition as a test
                // failure instead of an exception.
                Condition cast = Conditions.get(target, strain).orElse(null);
                helper.assertTrue(cast != null, "Sicken made nothing of the pig");
                // The illness must be both non-contagious and bound.
                helper.assertTrue(!cast.contagious() && Illnesses.state(cast).bound(),
                    "a cast strain is not bound: " + cast);
                // A cast strain lasts at most two minutes.
                helper.assertTrue(cast.duration() <= 20 * 120,
                    "a cast strain outlasts two minutes: " + cast.duration());

                // Sampling a bound strain does not pass it on.
                Illness pestilence = Illnesses.get(strain).orElseThrow();
                // Sampling the target's bound illness is run directly; the pig one block over must
                // not catch it.
                IllnessSystem.sample(helper.getLevel(), target, cast, pestilence);
                helper.assertTrue(!Conditions.has(beside, strain), "a cast strain carried to the pig beside it");

                // A null strain on the off-hand item means the cast used up the vial's contents.
                helper.assertTrue(PestilenceContent.strainOf(player.getOffhandItem()) == null,
                    "casting did not spend the vial");
                // Coming through it leaves immunity.
                Conditions.end(target, strain, EndReason.EXPIRED);
                // Ending the cast illness as EXPIRED must leave the target immune, like a
                // naturally survived one.
                helper.assertTrue(Illnesses.immune(target, strain),
                    "coming through a cast strain left no immunity");
                helper.succeed();
            } finally {
                leave(helper, player);
            }
        });
    }

    /**
     * Culture, end to end: it eats the food in the off hand and grows a symbiont, a boon
     * that keeps food poisoning away.
     */
    private static void cultureKeepsFoulFoodDown(GameTestHelper helper) {
        ServerPlayer player = player(helper, "culturist");
        try {
            // Tuft and the attuned marks are set first. Culture then runs through fire, which
            // calls the effect's prepare and onEntity directly and never goes through SpellCaster.
            Tuft.set(player, 100);
            attuned(player);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BREAD));

            // A two-glyph spell, SELF then CULTURE, built inline and aimed at the caster.
            Spell onSelf = Spell.of(Spell.Trigger.CAST,
                CommonGlyphs.SELF.get(), PestilenceGlyphs.CULTURE.get());
            helper.assertTrue(fire(helper, player, onSelf, player),
                "Culture did not grow anything with food in the off hand");

            // An empty off hand shows the bread was eaten.
            helper.assertTrue(player.getOffhandItem().isEmpty(), "Culture did not eat the food it grew from");
            helper.assertTrue(Conditions.has(player, PestilenceConditions.IRONFLORA),
                "Culture grew no symbiont");
            // If food poisoning is not registered, orElse(false) makes the assertion fail instead
            // of passing.
            helper.assertTrue(Illnesses.get(CoreIllnesses.FOOD_POISONING).map(
                    bad -> !Illnesses.canTake(player, bad)).orElse(false),
                "Ironflora does not keep foul food down");
            helper.assertTrue(Conditions.has(player, PestilenceConditions.IRONFLORA)
                    && Conditions.get(player, PestilenceConditions.IRONFLORA).orElseThrow().polarity()
                        == Polarity.BOON,
                "a symbiont is not a boon");
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /**
     * Phage end to end: cast it at an afflicted pig, cure it, leave immunity behind.
     */
    private static void phageEndsAnIllness(GameTestHelper helper) {
        ServerPlayer player = player(helper, "phage");
        Pig ill = helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 2));
        afterVisible(helper, ill, () -> {
            try {
                Identifier strain = CoreIllnesses.INFLUENZA;
                // The pig is struck with influenza before Phage is fired, and the next line checks
                // it took hold.
                Illnesses.strike(ill, Illnesses.get(strain).orElseThrow(), Origin.unknown(ill), 600, 0);
                helper.assertTrue(Conditions.has(ill, strain), "the pig did not fall ill");

                Tuft.set(player, 100);
                attuned(player);
                lookAt(player, ill);

                // fire returns false if any step's prepare refuses to go.
                helper.assertTrue(fire(helper, player,
                        SpellExamples.byId("phage").spell(), ill), "Phage did nothing");
                helper.assertTrue(!Conditions.has(ill, strain), "Phage did not end the illness");
                helper.assertTrue(Illnesses.immune(ill, strain), "Phage left no shield behind");
                helper.succeed();
            } finally {
                leave(helper, player);
            }
        });
    }

    // ---------------------------------------------------------- the helpers

    /** Runs each step of a spell directly against one entity; false if a step will not go. */
    private static boolean fire(GameTestHelper helper, ServerPlayer caster,
                                Spell spell, LivingEntity target) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // The context uses the level and caster from the test, with the target, flag true and
        // scale 1.0, plus a fresh ledger for the caster.
        CastContext ctx = new CastContext(caster, level, spell, target, true, 1.0,
            Place.of(level, caster), new CastLedger(caster));
        // Targets hold just the one entity and its block, facing up from its current position.
        Targets targets = new Targets(java.util.List.of(target), java.util.List.of(target.blockPosition()),
            Direction.UP, target.position(), false);
        // For each step, prepare runs first. A refusal returns false at once, leaving any earlier
        // step's effects in place. The effect is then applied to the entity and the optional after
        // action is run. A spell with no steps returns true.
        for (Spell.Step step : spell.steps()) {
            EffectBehaviour behaviour = step.effect().effect();
            EffectBehaviour.Prepared prepared = behaviour.prepare(ctx, targets);
            if (!prepared.go()) return false;
            behaviour.onEntity(ctx, step, step.power(), target);
            if (prepared.after() != null) prepared.after().run();
        }
        return true;
    }

    /** Marks the player as met, practised and attuned to Pestilence, with points at the threshold. */
    private static void attuned(ServerPlayer player) {
        // Starts from EMPTY, so any marks or points the player had in other schools are replaced,
        // not merged.
        Grimoire.of(player).set(GrimoireState.EMPTY
            .withMark(School.PESTILENCE, Mark.MET)
            .withMark(School.PESTILENCE, Mark.PRACTISED)
            .withMark(School.PESTILENCE, Mark.ATTUNED)
            .withPoints(School.PESTILENCE, SoftLimit.threshold(7)));
    }

    private static int carried(ServerPlayer player) {
        // Counts slots, not items: a stack of two vials in one slot counts as 1.
        int n = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (PestilenceContent.strainOf(player.getInventory().getItem(slot)) != null) n++;
        }
        return n;
    }

    private static boolean carriedStrain(ServerPlayer player, Identifier strain) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (strain.equals(PestilenceContent.strainOf(
                    player.getInventory().getItem(slot)))) {
                return true;
            }
        }
        // The main hand is checked again after the slot loop, covering a held stack the loop did
        // not reach.
        return strain.equals(PestilenceContent.strainOf(player.getMainHandItem()));
    }

    /** Right-click {@code at} with what we hold in our main hand. */
    private static void use(net.minecraft.server.level.ServerLevel level, BlockState state,
                            BlockPos at, ServerPlayer player) {
        // Simulates a click on the top face at the block's centre, with the hit marked as outside
        // the block.
        state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
    }

    private static void usedOffhandFood(net.minecraft.server.level.ServerLevel level,
                                   BlockState state, BlockPos at, ServerPlayer player) {
        // Same click, but with the off-hand stack and hand, so the jar sees food rather than the
        // vial.
        state.useItemOn(player.getOffhandItem(), level, player, InteractionHand.OFF_HAND,
            new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
    }

    private static void lookAt(ServerPlayer player, net.minecraft.world.entity.Entity target) {
        // Turns the player's eyes toward the target's eyes, so aimed casts face the entity.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
    }

    /**
     * Runs {@code body} once, on the first tick the entity is present in the level. If it
     * never turns up the test times out.
     */
    private static void afterVisible(GameTestHelper helper, net.minecraft.world.entity.Entity entity,
                                     Runnable body) {
        // A one-element array lets the lambda flip the flag. onEachTick keeps calling this, and
        // the flag is what stops the body from running more than once.
        boolean[] started = { false };
        helper.onEachTick(() -> {
            if (!started[0] && helper.getLevel().getEntity(entity.getUUID()) != null) {
                started[0] = true;
                // The body runs on a later tick, outside wrap's try, so it needs its own swap to
                // NONE and its own restore.
                CasterProgress prior = CasterProgress.swap(CasterProgress.NONE);
                try {
                    body.run();
                } finally {
                    CasterProgress.swap(prior);
                }
            }
        });
    }

    /**
     * Creates a survival player with a random name, connected through an embedded
     * channel, and places it inside the test structure.
     */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // The name is the prefix plus four hex digits, since nextInt(0x1000, 0xFFFF) yields 4096
        // to 65534. For example, "sampler" plus 0x1a2b gives "sampler1a2b".
        String name = prefix + Integer.toHexString(
            java.util.concurrent.ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
            new GameProfile(java.util.UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level,
            cookie.gameProfile(), cookie.clientInformation());
        // Attaching the connection to an embedded channel gives placeNewPlayer a live channel to
        // send packets through, without a real socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Moves the player to the centre of relative block (2, 1, 2) after joining, so it stands
        // inside the test structure.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // Only the exact object registered under that UUID is removed, so a player that
            // already left is skipped.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) server.getPlayerList().remove(p);
        }
    }

    private static Identifier id(String path) {
        // Every id in these tests shares the melnevex_magic namespace, matching the deferred
        // register above.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
