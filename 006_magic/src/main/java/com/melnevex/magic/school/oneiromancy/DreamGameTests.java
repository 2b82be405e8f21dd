/*
 * Registers and runs server game tests for the dream features, each of which builds a stone floor,
 * beds and extra players inside a fixed test structure and then checks dream state, conditions,
 * Tuft and Nerve. The static block fills an ordered name-to-case map. install turns each case into
 * a registered test function and hooks register, which reads the same map again to create one test
 * instance per name. Most tests follow one sequence: set the hour, lay the floor, make players,
 * place beds, lie down, drive player ticks, then check from a delayed callback and remove the
 * players in a finally block.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Server game tests that put players on real beds in a real level and watch
 * the dream machine run.
 */
public final class DreamGameTests {

    private static final Identifier PEN = id("pen");
    /**
     * Test functions are registered under the same names as the test instances in register, so
     * each instance's resource key resolves to its function.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Times of day in ticks within a 24000-tick day; DAY - MIDNIGHT = 6000 ticks is the span from
     * midnight to dawn.
     */
    private static final int MIDNIGHT = 18000;
    private static final int BEFORE_DAWN = 23000;
    private static final int DAY = 24000;
    /**
     * Ticks since rest given to a sleeper meant to dream, half a day; sleepers given 200 or 0 are
     * meant not to dream.
     */
    private static final int LIVED = 12000;

    /**
     * One test: its body, whether it runs in the environment where time advances, and its tick
     * budget before the framework times it out.
     */
    private record Case(Consumer<GameTestHelper> body, boolean dawn, int ticks) {}

    /**
     * LinkedHashMap keeps registration in insertion order, and a repeated name would replace the
     * earlier case rather than add a second one.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // Night cases mostly check 105 ticks after lying down within a 200-tick budget; the
        // nightmare case needs 1500 because its catch is checked at tick 1340.
        night("dream_loom_catches_thread", DreamGameTests::loomCatchesThread, 200);
        night("dream_first_is_the_first_mark", DreamGameTests::firstDreamIsTheFirstMark, 200);
        night("dream_ends_on_a_hit", DreamGameTests::endsOnAHit, 200);
        night("dream_ends_on_leaving_bed", DreamGameTests::endsOnLeavingBed, 200);
        night("dream_whisper_reaches_a_sleeper", DreamGameTests::whisperReachesASleeper, 200);
        night("dream_phantoms_come_to_the_sleepless", DreamGameTests::phantomsComeToTheSleepless, 100);
        night("dream_nightmare_catches_and_costs_nerve", DreamGameTests::nightmareCatches, 1500);
        night("dream_lull_sleeps_until_hit", DreamGameTests::lullSleepsUntilHit, 100);
        night("dream_incubation_answers_at_the_gate", DreamGameTests::incubationAnswers, 200);
        // The only dawn case: it starts at 23000, so local dawn at 24000 comes 1000 ticks in, and
        // the check at 1060 fits in the 1200-tick budget.
        CASES.put("dream_ends_at_local_dawn", new Case(DreamGameTests::endsAtDawn, true, 1200));
    }

    /**
     * Registers a case in the night environment, where the clock is frozen.
     */
    private static void night(String name, Consumer<GameTestHelper> body, int ticks) {
        CASES.put(name, new Case(body, false, ticks));
    }

    /**
     * Must run before the game test event fires, since it both registers the functions on the mod
     * bus and adds the listener that creates the instances.
     */
    static void install(IEventBus modBus) {
        CASES.forEach((name, test) -> FUNCTIONS.register(name, () -> helper -> {
            // swap returns the previous value, so it is restored in finally even when an assertion
            // throws; this only covers code run synchronously by the body, not callbacks scheduled
            // with runAfterDelay.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                test.body().accept(helper);
            } finally {
                CasterProgress.swap(before);
            }
        }));
        FUNCTIONS.register(modBus);
        modBus.addListener(DreamGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // With ADVANCE_TIME off, the hour fixed by setHour stays put for the whole test.
        Holder<TestEnvironmentDefinition<?>> night = event.registerEnvironment(id("dream_night"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(GameRules.ADVANCE_TIME, false).build()));
        // An empty AllOf changes no rules, so time keeps running and the dawn case can reach local
        // dawn.
        Holder<TestEnvironmentDefinition<?>> dawn = event.registerEnvironment(id("dream_dawn"),
                new TestEnvironmentDefinition.AllOf());
        // Each instance uses the PEN structure, the case's tick budget, no setup ticks, is marked
        // required and is not rotated.
        CASES.forEach((name, test) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(test.dawn() ? dawn : night, PEN, test.ticks(), 0,
                                true, Rotation.NONE))));
    }

    // --- the tests ---

    /** A dreaming sleeper under a Loom weaves Dream Thread. */
    private static void loomCatchesThread(GameTestHelper helper) {
        // The loom is placed two blocks above the bed head, which is where
        // SleepLoomBlock.sleeperUnder must find this sleeper.
        setHour(helper, MIDNIGHT);
        floor(helper);
        ServerPlayer sleeper = player(helper, "loom", LIVED);
        BlockPos head = bed(helper, new BlockPos(2, 1, 3), sleeper);
        BlockPos loomAt = head.above(2);
        helper.getLevel().setBlock(loomAt, OneiroContent.SLEEP_LOOM.get().defaultBlockState(), Block.UPDATE_ALL);

        lieDownOrFail(helper, sleeper, head);
        // Drives the player's own doTick on every test tick so its sleep time and dream advance.
        helper.onEachTick(sleeper::doTick);
        // 105 ticks puts the check just past the 100 ticks of sleep vanilla counts as a full
        // sleep.
        helper.runAfterDelay(105, () -> {
            try {
                ServerLevel level = helper.getLevel();
                helper.assertTrue(Dreams.dreaming(sleeper),
                        "a sleeper under a Loom with a day behind them is not dreaming");
                helper.assertTrue(SleepLoomBlock.sleeperUnder(level, loomAt) == sleeper,
                        "the Loom does not see its sleeper");

                // The cast fails with an exception if the loom has no PracticeBlockEntity, and a
                // null result fails the next assertion.
                var loom = (PracticeBlockEntity) level.getBlockEntity(loomAt);
                helper.assertTrue(loom != null, "the Loom has no practice store");
                // Drive the once-a-second tick by hand for a little over a minute.
                BlockState state = level.getBlockState(loomAt);
                // The state is read again on each call because a tick may switch LIT, and passing
                // a stale state could undo that.
                for (int s = 0; s < 61; s++) {
                    loom.tickSecond(level, loomAt, level.getBlockState(loomAt),
                            (PracticeBlock) state.getBlock());
                }
                helper.assertTrue(loom.stored() >= 1,
                        "a minute of dreaming caught no Dream Thread: " + loom.stored());
                helper.assertTrue(level.getBlockState(loomAt).getValue(PracticeBlock.LIT),
                        "a weaving Loom is not lit");

                // Taking the stored thread is what should grant the Met and Practised marks
                // checked below.
                loom.take(level, sleeper);
                helper.assertTrue(RuneDeskMenu.carried(sleeper, OneiroContent.DREAM_THREAD.get()) >= 1,
                        "taking gave no Dream Thread");
                Grimoire book = Grimoire.of(sleeper);
                helper.assertTrue(book.met(School.ONEIROMANCY)
                        && book.has(School.ONEIROMANCY, Mark.PRACTISED),
                        "the first thread did not give Met and Practised");
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    /** The first dream is itself the first mark; a dreamless sleep is not. */
    private static void firstDreamIsTheFirstMark(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        ServerPlayer dreamer = player(helper, "first", LIVED);
        // 200 ticks since rest is far below LIVED, so this sleeper should sleep without dreaming.
        ServerPlayer napper = player(helper, "tired", 200);
        BlockPos a = bed(helper, new BlockPos(2, 1, 3), dreamer);
        // The second bed is five blocks east of the first, so the two sleepers do not share a bed.
        BlockPos b = bed(helper, new BlockPos(7, 1, 3), napper);
        lieDownOrFail(helper, dreamer, a);
        lieDownOrFail(helper, napper, b);
        helper.onEachTick(() -> {
            dreamer.doTick();
            napper.doTick();
        });
        helper.runAfterDelay(105, () -> {
            try {
                helper.assertTrue(Dreams.dreaming(dreamer), "the first dream did not start");
                helper.assertTrue(Grimoire.of(dreamer).met(School.ONEIROMANCY),
                        "the first dream did not meet Oneiromancy");
                helper.assertTrue(DreamerState.of(dreamer).firstDreamt(), "the first dream was not noted");
                // The script opens with the first dream's own line.
                List<DreamScript.Line> script = Dreams.script(dreamer);
                helper.assertTrue(!script.isEmpty() && script.getFirst().kind() == 4,
                        "the dream does not open with the first line");
                // key returns an empty string for non-translatable text, so a plain-text line
                // fails the equality instead of throwing.
                Component first = script.getFirst().text();
                helper.assertTrue(key(first).equals("dream.melnevex_magic.first"),
                        "the first line is " + key(first));
                // The first line names what happened in it.
                Object[] args = ((TranslatableContents) first.getContents()).getArgs();
                helper.assertTrue(args.length == 2
                                && key((Component) args[0]).equals("dream.melnevex_magic.noun.birch")
                                && key((Component) args[1]).equals("dream.melnevex_magic.happening.falling"),
                        "not birch and falling: " + first.getString());
                // Checking isSleeping first separates "slept without dreaming" from "never lay
                // down".
                helper.assertTrue(napper.isSleeping() && !Dreams.dreaming(napper),
                        "a sleep with no day behind it dreamt");
                helper.assertTrue(!Grimoire.of(napper).met(School.ONEIROMANCY),
                        "a dreamless sleep met Oneiromancy");
            } finally {
                leave(helper, dreamer, napper);
            }
            helper.succeed();
        });
    }

    private static void endsOnAHit(GameTestHelper helper) {
        dreamThen(helper, "kick", sleeper -> {
            // One point of generic damage is enough; the assertions check the wake cause and the
            // condition, not the damage.
            sleeper.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1.0F);
            helper.assertTrue(!sleeper.isSleeping(), "the hit did not wake the dreamer");
            helper.assertTrue(Dreams.lastWake(sleeper) == Dreams.Wake.HIT,
                    "the dream ended with " + Dreams.lastWake(sleeper));
            helper.assertTrue(!Conditions.has(sleeper, DreamConditions.DREAMING.getId()),
                    "still Dreaming after the kick");
        });
    }

    private static void endsOnLeavingBed(GameTestHelper helper) {
        dreamThen(helper, "getup", sleeper -> {
            // Passing false for the first argument gets the player up the ordinary way rather than
            // waking them at once, which should count as a LEFT wake.
            sleeper.stopSleepInBed(false, true);
            helper.assertTrue(Dreams.lastWake(sleeper) == Dreams.Wake.LEFT,
                    "the dream ended with " + Dreams.lastWake(sleeper));
            helper.assertTrue(!Conditions.has(sleeper, DreamConditions.DREAMING.getId()),
                    "still Dreaming out of bed");
            // At least two remembered lines are expected from a dream of just over 100 ticks.
            helper.assertTrue(Dreams.lastRemembered(sleeper).size() >= 2,
                    "nothing was remembered: " + Dreams.lastRemembered(sleeper));
        });
    }

    /** A dream ends when local dawn comes. */
    private static void endsAtDawn(GameTestHelper helper) {
        // Starts one hour before dawn in the time-advancing environment, so dawn at 24000 comes
        // about 1000 ticks in.
        setHour(helper, BEFORE_DAWN);
        floor(helper);
        ServerPlayer sleeper = player(helper, "dawn", LIVED);
        BlockPos head = bed(helper, new BlockPos(2, 1, 3), sleeper);
        lieDownOrFail(helper, sleeper, head);
        helper.onEachTick(sleeper::doTick);
        // The dream must have started before dawn, or the dawn check below means nothing.
        helper.runAfterDelay(105, () -> {
            // helper.fail throws, so the players are removed before it.
            if (!Dreams.dreaming(sleeper)) {
                leave(helper, sleeper);
                helper.fail("no dream before dawn");
            }
        });
        // At 1060 ticks the clock reads about 24060, just past the 24000 dawn.
        helper.runAfterDelay(1060, () -> {
            try {
                helper.assertTrue(!sleeper.isSleeping(), "still asleep after local dawn");
                helper.assertTrue(Dreams.lastWake(sleeper) == Dreams.Wake.DAWN,
                        "the dream ended with " + Dreams.lastWake(sleeper));
                helper.assertTrue(!Conditions.has(sleeper, DreamConditions.DREAMING.getId()),
                        "still Dreaming after dawn");
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    private static void whisperReachesASleeper(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        // The sender and the stranger have 0 ticks since rest and stand several blocks from the
        // bed, so only the sleeper dreams.
        ServerPlayer from = player(helper, "anna", 0);
        ServerPlayer sleeper = player(helper, "bo", LIVED);
        ServerPlayer stranger = player(helper, "cy", 0);
        from.setPos(helper.absoluteVec(new Vec3(8.5, 1, 8.5)));
        stranger.setPos(helper.absoluteVec(new Vec3(9.5, 1, 8.5)));
        BlockPos head = bed(helper, new BlockPos(2, 1, 3), sleeper);
        lieDownOrFail(helper, sleeper, head);
        helper.onEachTick(sleeper::doTick);
        helper.runAfterDelay(105, () -> {
            // This runs in a delayed callback, outside the swap made in install, so the progress
            // is swapped here again.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                helper.assertTrue(Dreams.dreaming(sleeper), "the sleeper is not dreaming");
                var whisper = SpellExamples.byId("whisper").spell();
                Tuft.fill(from);
                // Tuft is filled first so any change after each send can be measured from a known
                // full value.
                float full = Tuft.get(from);
                float cost = SpellCaster.cost(from, whisper);

                // Unlinked minds take nothing and deliver nothing.
                helper.assertTrue(!Whispers.send(from, stranger, whisper,
                                PlayerChatMessage.system("hello")),
                        "a whisper reached an unlinked mind");
                // A refused send must leave Tuft within 0.001 of full.
                helper.assertTrue(Math.abs(Tuft.get(from) - full) < 0.001,
                        "a refused whisper took tuft");

                // The link is stamped with the current game time.
                Threads.link(from, sleeper, helper.getLevel().getGameTime());
                helper.assertTrue(Whispers.send(from, sleeper, whisper,
                                PlayerChatMessage.system("Meet at the gate")),
                        "the whisper was not cast");
                // The Tuft spent must match SpellCaster.cost within 0.01, so the whisper is
                // charged exactly once.
                helper.assertTrue(Math.abs((full - Tuft.get(from)) - cost) < 0.01,
                        "the whisper took " + (full - Tuft.get(from)) + ", not " + cost);
                helper.assertTrue(sleeper.isSleeping(), "the whisper woke the sleeper");

                // Ending the sleep fills lastRemembered, which is then searched for the whispered
                // text.
                sleeper.stopSleepInBed(false, true);
                boolean heard = Dreams.lastRemembered(sleeper).stream()
                        .anyMatch(c -> says(c, "Meet at the gate"));
                helper.assertTrue(heard, "the sleeper did not hear the whisper in the dream: "
                        + Dreams.lastRemembered(sleeper));
            } finally {
                CasterProgress.swap(before);
                leave(helper, from, sleeper, stranger);
            }
            helper.succeed();
        });
    }

    /**
     * Phantoms still come to a sleepless, unwarded player; Night-light wards
     * them off and holds until dawn.
     */
    private static void phantomsComeToTheSleepless(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        // 100000 ticks since rest is past the 72000 ticks after which vanilla starts spawning
        // phantoms.
        ServerPlayer sleepless = player(helper, "owl", 100_000);
        try {
            ServerLevel level = helper.getLevel();
            // Fires the same NeoForge event the phantom spawner uses, so the test reads the result
            // any listener left on it.
            PlayerSpawnPhantomsEvent open = EventHooks.firePlayerSpawnPhantoms(sleepless, level, sleepless.blockPosition());
            helper.assertTrue(open.getResult() != PlayerSpawnPhantomsEvent.Result.DENY,
                    "phantoms were turned from a sleepless, unwarded player");
            // The stat must not have been reset by any dream handling.
            helper.assertTrue(sleepless.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)) >= 100_000,
                    "dreams touched the sleepless");

            // Warded by Night-light, phantoms are refused until dawn.
            ranked(sleepless, 4);
            Tuft.fill(sleepless);
            helper.assertTrue(SpellCaster.cast(sleepless, SpellExamples.byId("night_light").spell(), null, true),
                    "Night-light was not cast");
            helper.assertTrue(DreamConditions.has(sleepless, DreamConditions.WARDED),
                    "Night-light did not ward");
            PlayerSpawnPhantomsEvent warded = EventHooks.firePlayerSpawnPhantoms(sleepless, level, sleepless.blockPosition());
            helper.assertTrue(warded.getResult() == PlayerSpawnPhantomsEvent.Result.DENY,
                    "phantoms still come to the Warded");
            // A missing condition gives 0, which fails the check below.
            long left = Conditions.get(sleepless, DreamConditions.WARDED.getId())
                    .map(c -> c.remaining(level.getGameTime())).orElse(0L);
            // The ward should last from midnight to dawn: 24000 - 18000 = 6000 ticks, within 20
            // ticks either way.
            helper.assertTrue(Math.abs(left - (DAY - MIDNIGHT)) <= 20,
                    "the ward does not last until dawn: " + left + " ticks");
        } finally {
            leave(helper, sleepless);
        }
        helper.succeed();
    }

    /**
     * An unwarded dreamer's nightmare catches them and costs Nerve; a Warded
     * sleeper sharing the night dreams on untouched.
     */
    private static void nightmareCatches(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        ServerPlayer dreamer = player(helper, "shaken", LIVED);
        ServerPlayer warded = player(helper, "calm", LIVED);
        for (ServerPlayer p : List.of(dreamer, warded)) {
            // Put the first dream behind them.
            DreamerState.set(p, DreamerState.of(p).withFirstDreamt());
        }
        // The ward is applied before sleep so that the nightmare queued by nightmareNext next
        // should not reach this sleeper.
        Conditions.apply(warded, DreamConditions.WARDED.get(), 1, DAY, Origin.of(warded, warded));
        Nerve.fill(dreamer);
        // Nerve is read after filling so the loss once caught can be worked out later.
        float nerve = Nerve.get(dreamer);
        Dreams.nightmareNext(dreamer);
        Dreams.nightmareNext(warded);

        BlockPos a = bed(helper, new BlockPos(2, 1, 3), dreamer);
        BlockPos b = bed(helper, new BlockPos(7, 1, 3), warded);
        lieDownOrFail(helper, dreamer, a);
        lieDownOrFail(helper, warded, b);
        helper.onEachTick(() -> {
            dreamer.doTick();
            warded.doTick();
        });
        helper.runAfterDelay(105, () -> {
            // The early check needs both the nightmare flag and the Nightmare condition on the
            // dreamer, and a plain dream with no nightmare on the warded sleeper.
            if (Dreams.nightmare(dreamer) && DreamConditions.has(dreamer, DreamConditions.NIGHTMARE)) {
                if (!Dreams.dreaming(warded) || Dreams.nightmare(warded)) {
                    leave(helper, dreamer, warded);
                    helper.fail("a Warded sleeper met a nightmare (or did not dream)");
                }
            } else {
                leave(helper, dreamer, warded);
                helper.fail("the nightmare did not come");
            }
        });
        // At tick 1340 the nightmare should have caught and woken the dreamer while the warded
        // sleeper still sleeps.
        helper.runAfterDelay(1340, () -> {
            try {
                helper.assertTrue(!dreamer.isSleeping() && Dreams.lastWake(dreamer) == Dreams.Wake.CAUGHT,
                        "the nightmare did not catch the dreamer: " + Dreams.lastWake(dreamer));
                float lost = nerve - Nerve.get(dreamer);
                // The loss is checked only when Nerve is enabled for this player; a full Nerve
                // minus at least 7.5 must remain.
                helper.assertTrue(!Nerve.enabled(dreamer) || lost >= 7.5F,
                        "being caught cost " + lost + " Nerve");
                // Waking ends the Nightmare condition.
                helper.assertTrue(!DreamConditions.has(dreamer, DreamConditions.NIGHTMARE),
                        "still in the Nightmare awake");
                helper.assertTrue(warded.isSleeping() && Dreams.dreaming(warded),
                        "the Warded sleeper was woken");
            } finally {
                leave(helper, dreamer, warded);
            }
            helper.succeed();
        });
    }

    private static void lullSleepsUntilHit(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        // The pig is spawned without AI, so it stays five blocks east of the caster, in the
        // caster's line of sight.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer caster = helper.makeMockServerPlayerInLevel();
        Tuft.fill(caster);
        caster.teleport(new TeleportTransition(
                helper.getLevel(), helper.absoluteVec(new Vec3(2.5, 1, 5.5)),
                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // Aims at 1.45 blocks above the floor at the pig's spot, so the cast's aim meets the pig.
        caster.lookAt(EntityAnchorArgument.Anchor.EYES,
                helper.absoluteVec(new Vec3(7.5, 1.45, 5.5)));

        // Players must not count as lullable, so Lull can affect the pig but not the caster.
        helper.assertTrue(!OneiroGlyphs.lullable(caster), "a player can be lulled");
        helper.assertTrue(SpellCaster.cast(caster, SpellExamples.byId("lull").spell(), null, false),
                "Lull was not cast");
        helper.assertTrue(DreamConditions.has(pig, DreamConditions.LULLED),
                "Lull did not reach the pig");
        // The condition lays the body down on a later tick.
        helper.runAfterDelay(12, () -> {
            try {
                helper.assertTrue(pig.getPose() == Pose.SLEEPING,
                        "the lulled pig is not lying down: " + pig.getPose());
                // A hit wakes the lulled.
                pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1.0F);
                helper.assertTrue(!DreamConditions.has(pig, DreamConditions.LULLED),
                        "the hit did not wake the pig");
                helper.assertTrue(pig.getPose() != Pose.SLEEPING,
                        "the pig woke but still lies down");
            } finally {
                leave(helper, caster);
                // The pig is discarded so it does not outlive the test.
                pig.discard();
            }
            helper.succeed();
        });
    }

    /**
     * From the fourth rank a feather offered at the Loom lays a question, and
     * the Gate of Horn answers it in the next dream.
     */
    private static void incubationAnswers(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);
        floor(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer asker = player(helper, "seer", LIVED);
        BlockPos head = bed(helper, new BlockPos(2, 1, 3), asker);
        BlockPos loomAt = head.above(2);
        level.setBlock(loomAt, OneiroContent.SLEEP_LOOM.get().defaultBlockState(), Block.UPDATE_ALL);

        // A stack of two lets the test see whether exactly one feather is taken.
        ItemStack feather = new ItemStack(Items.FEATHER, 2);
        // Ungifted: nothing happens, and the feather stays.
        Tuft.fill(asker);
        Incubation.offer(feather, level, loomAt, asker);
        // The asker has no marks or points yet, so the offer must leave both the question and the
        // stack unchanged.
        if (DreamerState.of(asker).question().isPresent() || feather.getCount() != 2) {
            leave(helper, asker);
            helper.fail("a question was taken before rank 4");
            return;
        }
        ranked(asker, 4);
        float full = Tuft.get(asker);
        Incubation.offer(feather, level, loomAt, asker);
        Optional<DreamerState.Question> asked = DreamerState.of(asker).question();
        // At rank 4 a feather should lay a weather question, take one feather and take 10 Tuft
        // within 0.01.
        if (asked.isEmpty() || !asked.get().kind().equals("weather") || feather.getCount() != 1
                || Math.abs(full - Tuft.get(asker) - 10.0F) > 0.01) {
            leave(helper, asker);
            helper.fail("the question was not laid for a feather and 10 tuft: " + asked + ", "
                    + feather.getCount() + ", " + (full - Tuft.get(asker)));
            return;
        }

        // Real iron near the bed for the Gate to point at.
        helper.setBlock(new BlockPos(6, 0, 3), Blocks.IRON_ORE);
        // Asks the answer directly for a raw-iron question, separate from the queued weather
        // question, to check that the search finds the placed ore.
        Component ore = Incubation.answer(level, head, Incubation.questionFor(
                new ItemStack(Items.RAW_IRON), 0L).orElseThrow(), true);
        // A key under the place prefix that is not the .none key means a place was found.
        if (!key(ore).startsWith("dream.melnevex_magic.incubation.place.")
                || key(ore).endsWith(".none")) {
            leave(helper, asker);
            helper.fail("the Gate did not find the iron: " + ore.getString());
            return;
        }

        lieDownOrFail(helper, asker, head);
        helper.onEachTick(asker::doTick);
        helper.runAfterDelay(105, () -> {
            try {
                // With the loom above the bed and a question laid, the next dream must include a
                // line of kind 5 and clear the question.
                helper.assertTrue(Dreams.dreaming(asker), "no dream under the Loom");
                helper.assertTrue(Dreams.script(asker).stream()
                                .anyMatch(l -> l.kind() == 5),
                        "the Gate of Horn did not open");
                helper.assertTrue(DreamerState.of(asker).question().isEmpty(),
                        "the question was not answered");
            } finally {
                leave(helper, asker);
            }
            helper.succeed();
        });
    }

    // --- helpers ---

    private static void dreamThen(GameTestHelper helper, String prefix,
                                  Consumer<ServerPlayer> check) {
        // Shared setup for tests that only need a single dreamer, checked at tick 105 and then
        // handed to check while still asleep.
        setHour(helper, MIDNIGHT);
        floor(helper);
        ServerPlayer sleeper = player(helper, prefix, LIVED);
        BlockPos head = bed(helper, new BlockPos(2, 1, 3), sleeper);
        lieDownOrFail(helper, sleeper, head);
        helper.onEachTick(sleeper::doTick);
        helper.runAfterDelay(105, () -> {
            try {
                // Both the dream flag and the Dreaming condition must be present, so each check
                // starts from a real dream.
                helper.assertTrue(Dreams.dreaming(sleeper) && DreamConditions.has(sleeper, DreamConditions.DREAMING),
                        "the sleeper is not dreaming");
                check.accept(sleeper);
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    private static void ranked(ServerPlayer player, int rank) {
        // Sets the Met and Practised marks and exactly the points threshold for the rank, the
        // least points that reach it.
        GrimoireState state = Grimoire.of(player).state()
                .withMark(School.ONEIROMANCY, Mark.MET)
                .withMark(School.ONEIROMANCY, Mark.PRACTISED)
                .withPoints(School.ONEIROMANCY, SoftLimit.threshold(rank));
        Grimoire.of(player).set(state);
    }

    /**
     * Searches a component tree depth-first: plain text, then translatable arguments (nested
     * components recursively, anything else through String.valueOf), then siblings.
     */
    private static boolean says(Component c, String text) {
        if (c.getContents() instanceof PlainTextContents plain && plain.text().contains(text)) return true;
        if (c.getContents() instanceof TranslatableContents t) {
            for (Object arg : t.getArgs()) {
                if (arg instanceof Component a ? says(a, text) : String.valueOf(arg).contains(text)) return true;
            }
        }
        for (Component sibling : c.getSiblings()) {
            if (says(sibling, text)) return true;
        }
        return false;
    }

    private static String key(Component c) {
        // Non-translatable components give an empty string, so callers comparing keys fail
        // cleanly.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    /**
     * Sky brightness is refreshed right away so darkness checks in the same tick see the new hour.
     */
    private static void setHour(GameTestHelper helper, int ticks) {
        helper.setTime(ticks);
        helper.getLevel().updateSkyBrightness();
    }

    /**
     * Stone at y 0 across relative x and z 0 to 10, an 11 by 11 floor under every bed and player
     * position used here.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /**
     * FACING NORTH puts the head one block north of the foot; for foot (2,1,3) the head is
     * (2,1,2).
     */
    private static BlockPos bed(GameTestHelper helper, BlockPos foot, ServerPlayer player) {
        BlockState state = Blocks.BED.pick(DyeColor.RED).defaultBlockState()
                .setValue(AbstractBedBlock.FACING, Direction.NORTH);
        helper.setBlock(foot, state.setValue(AbstractBedBlock.PART, BedPart.FOOT));
        helper.setBlock(foot.north(), state.setValue(AbstractBedBlock.PART, BedPart.HEAD));
        // The player stands on the foot block so the bed is within reach when lying down.
        player.setPos(helper.absoluteVec(Vec3.atBottomCenterOf(foot)));
        // Returns the head in absolute coordinates because level calls and startSleepInBed take
        // world positions.
        return helper.absolutePos(foot.north());
    }

    private static void lieDownOrFail(GameTestHelper helper, ServerPlayer player, BlockPos head) {
        ServerLevel level = helper.getLevel();
        BlockState state = level.getBlockState(head);
        var block = (AbstractBedBlock) state.getBlock();
        // startSleepInBed returns an Either whose left side holds the reason sleeping failed.
        var lay = player.startSleepInBed(block, state, block.getBedRule(level, head), head);
        if (lay.left().isPresent()) {
            // The player is removed before helper.fail throws, so a failed setup leaves nothing
            // behind.
            leave(helper, player);
            helper.fail(player.getGameProfile().name() + " could not lie down: "
                    + lay.left().get().message());
        }
    }

    /** A registered player on an embedded connection, so messages can reach them. */
    private static ServerPlayer player(GameTestHelper helper, String prefix, int sinceRest) {
        MinecraftServer server = helper.getLevel().getServer();
        // The random value from 4096 up to 65534 always gives four hex digits, so "loom" becomes
        // an eight-character name like loom1a2b.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(4096, 65535));
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an embedded channel gives it a live channel without a
        // network, so packets sent to the player can be handled.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Marks the client as loaded so the server treats the player as fully joined.
        player.connection.markClientLoaded();
        player.setPos(helper.absoluteVec(new Vec3(5.5, 1, 8.5)));
        // Sets the ticks-since-rest stat that decides whether a sleep carries a day behind it, and
        // in vanilla whether phantoms come.
        player.getStats().setValue(player, Stats.CUSTOM.get(Stats.TIME_SINCE_REST), sinceRest);
        return player;
    }

    /**
     * Can be called twice for the same player, for example before a failure and again in a finally
     * block, with no effect the second time.
     */
    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // true wakes the player at once, rather than waiting for a normal wake-up, before
            // removal.
            if (p.isSleeping()) p.stopSleepInBed(true, true);
            // Only removes the list entry if it is this very instance, so a player already removed
            // is skipped.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
        }
    }

    private static Identifier id(String path) {
        // Every test function, environment and instance here uses the melnevex_magic namespace.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private DreamGameTests() {
    }
}
