/*
 * Registers and runs game tests for summons: who may summon and where, what ends a summon, that it
 * never turns on allies, and what it drops. CASES maps each test name to a supplier of its body,
 * an environment key and a tick limit. registerFunctions puts each body in the test-function
 * registry under BondKinds.id(name), and register adds a test instance that points back to that
 * same key, so the two must use the same names. register also adds an event listener that fills
 * ENDS, which the tests read by summon UUID to learn why a summon ended. Each test builds its own
 * floor and removes the players it made, either in finally blocks or in its last sequence step.
 */
package com.melnevex.core.bond;

import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Tests of {@link Summon} and {@link Summons}: the limits on who may call one and where, the events
 * that send it away, the rule that it never turns on its own side, and its loot.
 */
final class SummonGameTests {

    /**
     * The structure every case runs in; register passes it to each TestData as the test's
     * template.
     */
    private static final Identifier ROOM = BondKinds.id("nerve_room");

    /** Every summon's end, by its id, across all tests. */
    private static final Map<UUID, Summon.End> ENDS = new ConcurrentHashMap<>();

    /**
     * function is a supplier, so the method reference is only taken when registerFunctions calls
     * get(). environment must be one of the three keys built in register, or the lookup there
     * gives null. ticks becomes the test's tick limit in TestData.
     */
    private record Case(Supplier<Consumer<GameTestHelper>> function, String environment, int ticks) {
    }

    /**
     * Insertion order is kept, so both registration loops go through the cases in the order the
     * static block lists them. Only that block adds entries.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // "summons" changes no rules, "summons_crowded" lowers the Summons.NEARBY rule to 3, and
        // "summons_dawn" stops time from advancing. The tick counts are upper bounds that a test's
        // sequence must finish within.
        CASES.put("summon_caps_and_logout", new Case(() -> SummonGameTests::capsAndLogout, "summons", 60));
        CASES.put("summon_area_cap", new Case(() -> SummonGameTests::areaCap, "summons_crowded", 40));
        CASES.put("summon_orphaned_when_master_goes", new Case(() -> SummonGameTests::orphaned, "summons", 80));
        CASES.put("summon_hold_expires_and_renews", new Case(() -> SummonGameTests::holdExpires, "summons", 100));
        // The longest limit, because the sequence idles 100 ticks and then still has to wait for
        // one summon to crumble and the other to walk back down about 70 blocks.
        CASES.put("summon_leash_crumbles_or_returns", new Case(() -> SummonGameTests::leash, "summons", 400));
        CASES.put("summon_never_targets_allies", new Case(() -> SummonGameTests::neverTargetsAllies, "summons", 140));
        CASES.put("summon_leaves_nothing", new Case(() -> SummonGameTests::leavesNothing, "summons", 60));
        CASES.put("summon_never_comes_back_from_disk", new Case(() -> SummonGameTests::neverFromDisk, "summons", 20));
        CASES.put("summon_crumbles_at_local_dawn", new Case(() -> SummonGameTests::crumblesAtDawn, "summons_dawn", 200));
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SummonGameTests() {
    }

    /**
     * Runs during registry setup and calls each case's supplier once, registering the body under
     * the case's id. register later builds a ResourceKey from the same id, so both must run for a
     * test to find its body.
     */
    static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach((name, test) ->
                helper.register(BondKinds.id(name), test.function().get())));
    }

    static void register(RegisterGameTestsEvent event) {
        // Adds a listener on the NeoForge bus each time register runs. Every ended summon's reason
        // is stored by its UUID, whatever test it belongs to.
        NeoForge.EVENT_BUS.addListener((SummonEvent.Ended ended) ->
                ENDS.put(ended.getSummon().getUUID(), ended.getReason()));

        // Map.of gives a fixed map from the Case.environment strings to registered environments.
        // The empty AllOf applies nothing. The other two each set one game rule for the duration
        // of their tests.
        Map<String, Holder<TestEnvironmentDefinition<?>>> environments = Map.of(
                "summons", event.registerEnvironment(BondKinds.id("summons"),
                        new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition[0])),
                "summons_crowded", event.registerEnvironment(BondKinds.id("summons_crowded"),
                        new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                                .set(Summons.NEARBY, 3).build())),
                "summons_dawn", event.registerEnvironment(BondKinds.id("summons_dawn"),
                        new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                                .set(GameRules.ADVANCE_TIME, false).build())));
        // Each instance uses setup ticks 0, is marked required, and uses Rotation.NONE, so the
        // relative positions in the bodies match the layout they were written against.
        CASES.forEach((name, test) -> event.registerTest(BondKinds.id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, BondKinds.id(name)),
                new TestData<>(environments.get(test.environment()), ROOM, test.ticks(), 0, true, Rotation.NONE))));
    }

    // ---- Tests --------------------------------------------------------------------------------

    /** The cap counts every caster separately, and a summon leaves with its caster. */
    private static void capsAndLogout(GameTestHelper helper) {
        // Each test lays a floor first, so mobs and players placed at y 1 stand on stone.
        floor(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "cap");
        ServerPlayer other = SummonTesting.caster(helper, "oth");
        // Records whether the caster has already been removed, so the finally block does not
        // remove them a second time.
        boolean left = false;
        try {
            ServerLevel level = helper.getLevel();
            // The cap is a game rule with a number in it, so the number is tested here too.
            int max = level.getGameRules().get(Summons.PER_CASTER);
            // Fails at once if the rule's default is not 8, before any summoning. Otherwise the
            // loop below would make a different number of summons and the later checks would test
            // something else.
            helper.assertTrue(max == 8,
                    "summons_per_player is " + max + ", not the default");

            List<Mob> mine = new ArrayList<>();
            // The layout works out as follows: i = 0 goes to (1,1,1), i = 4 to (5,1,1), i = 5 to
            // (1,1,3), and i = 7 to (3,1,3). With max = 8, no position goes past x 5 or z 3, so
            // all stay on the 7 by 7 floor.
            for (int i = 0; i < max; i++) {
                // Five per row, the rows two blocks apart.
                mine.add(SummonTesting.summon(helper, caster, EntityTypes.WOLF,
                        new BlockPos(1 + (i % 5), 1, 1 + (i / 5) * 2), still(), STILL));
            }
            // The count is kept per caster UUID, and it must equal max before the next summon is
            // tried.
            helper.assertTrue(Summons.count(caster.getUUID()) == max,
                    "the caster has " + Summons.count(caster.getUUID()) + " summons, not " + max);

            // Called with no mob setup argument. Since the call is expected to be refused, nothing
            // is spawned here.
            Summons.Result extra = Summons.summon(caster, EntityTypes.WOLF, level,
                    spot(helper, 5, 5), still());
            helper.assertTrue(extra.refusal() == Summon.Refusal.CASTER_FULL,
                    "one over the cap was not refused: " + extra);
            // check answers with the same refusal without spawning anything, so it must agree with
            // the summon call made just before.
            helper.assertTrue(Summons.check(caster, level, spot(helper, 5, 5))
                            == Summon.Refusal.CASTER_FULL,
                    "the check does not see the full caster");

            // Another caster's cap is their own.
            Summons.Result theirs = Summons.summon(other, EntityTypes.WOLF, level,
                    spot(helper, 5, 5), still(), STILL);
            // The same spot (5,5) that the full caster was refused, so the only difference is who
            // is casting.
            helper.assertTrue(theirs.ok(), "another caster's summon was refused: " + theirs);

            // Each refusal names its reason.
            Summons.Result far = Summons.summon(other, EntityTypes.WOLF, level,
                    helper.absoluteVec(new Vec3(30000.5, 1, 30000.5)), still());
            helper.assertTrue(far.refusal() == Summon.Refusal.UNLOADED,
                    "a summon in an unloaded chunk was not refused: " + far);
            // An arrow is not a Mob, and that must be the reason for refusing it.
            Summons.Result arrow = Summons.summon(other, EntityTypes.ARROW, level,
                    spot(helper, 3, 3), still());
            helper.assertTrue(arrow.refusal() == Summon.Refusal.NOT_A_MOB,
                    "an arrow was summoned: " + arrow);
            // Terms with the SUBORDINATE bond kind are refused. Only summon-type bonds may be used
            // to summon.
            Summons.Result kept = Summons.summon(other, EntityTypes.WOLF, level, spot(helper, 3, 5),
                    still().bond(BondKinds.SUBORDINATE));
            helper.assertTrue(kept.refusal() == Summon.Refusal.NOT_A_SUMMON_BOND,
                    "a summon with a kept bond was made: " + kept);

            // Each one is bound to them and marked as a summon.
            helper.assertTrue(mine.stream().allMatch(m ->
                            Bonds.tie(m) == Bonds.Tie.BOUND && Bonds.boundTo(m, caster) && Bonds.isSummon(m)),
                    "a summon is not bound to its caster");

            // The caster logs out: all of theirs go, and nobody else's does.
            SummonTesting.leave(helper, caster);
            // Set right after leave succeeds, so the finally block skips the caster even if a
            // later assertion fails.
            left = true;
            // Each of the eight mobs must be both gone from the world and recorded in ENDS with
            // CASTER_LEFT. A summon removed for any other reason fails here.
            for (Mob m : mine) {
                helper.assertTrue(m.isRemoved(), "a summon stayed after its caster logged out");
                helper.assertTrue(ENDS.get(m.getUUID()) == Summon.End.CASTER_LEFT,
                        "a summon ended with " + ENDS.get(m.getUUID()));
            }
            helper.assertTrue(Summons.count(caster.getUUID()) == 0, "the caster who left still has summons");
            // Checks for null first, so a missing summon fails the assertion instead of throwing.
            helper.assertTrue(theirs.summon() != null && !theirs.summon().isRemoved(),
                    "the other caster's summon left too");
            helper.succeed();
        } finally {
            // Runs whether the test passes or fails, so neither fake player stays in the level
            // after this test.
            if (!left) {
                SummonTesting.leave(helper, caster);
            }
            SummonTesting.leave(helper, other);
        }
    }

    /** The cap on an area counts them near where the summoning happens, and across casters. */
    private static void areaCap(GameTestHelper helper) {
        // Runs under "summons_crowded", where Summons.NEARBY is 3.
        floor(helper);
        ServerPlayer a = SummonTesting.caster(helper, "ara");
        ServerPlayer b = SummonTesting.caster(helper, "arb");
        try {
            ServerLevel level = helper.getLevel();
            // Two close together, and a third of another caster's past them: three in the area.
            SummonTesting.summon(helper, a, EntityTypes.WOLF, new BlockPos(1, 1, 1), still(), STILL);
            SummonTesting.summon(helper, a, EntityTypes.WOLF, new BlockPos(3, 1, 1), still(), STILL);
            SummonTesting.summon(helper, b, EntityTypes.WOLF, new BlockPos(5, 1, 1), still(), STILL);

            // (1,5) is four blocks from the wolf at (1,1). The rule's limit is 3 and three summons
            // already stand near the spot, so caster b is refused even though b owns only one of
            // them.
            Summons.Result fourth = Summons.summon(b, EntityTypes.WOLF, level, spot(helper, 1, 5), still());
            helper.assertTrue(fourth.refusal() == Summon.Refusal.AREA_FULL,
                    "a fourth summon near the spot was not refused: " + fourth);

            // The first caster, with two of their own, can make no more here either.
            Summons.Result third = Summons.summon(a, EntityTypes.WOLF, level, spot(helper, 3, 5), still());
            helper.assertTrue(third.refusal() == Summon.Refusal.AREA_FULL,
                    "the first caster's third summon was not refused: " + third);
            helper.succeed();
        } finally {
            // Both fake players are removed whatever the outcome; their summons are not removed
            // here.
            SummonTesting.leave(helper, a, b);
        }
    }

    /**
     * A summon called by a mob serves that mob and stays while it is here; once the mob is gone
     * the summon ends as orphaned.
     */
    private static void orphaned(GameTestHelper helper) {
        // A mob stands in as the master here, so no player has to be created or removed.
        floor(helper);
        // No will, so it does nothing of its own.
        Wolf master = helper.spawnWithNoFreeWill(
                EntityTypes.WOLF, new BlockPos(1, 1, 1));
        // Summoned with a wolf as the caster, not a player. The allegiance check below must find
        // the wolf's UUID as the principal.
        Mob summon = SummonTesting.summon(helper, master, EntityTypes.WOLF, new BlockPos(5, 1, 5),
                still(), STILL);
        helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.BOUND
                && Allegiance.principal(summon).id().equals(master.getUUID()),
                "the summon does not serve the mob that called it");

        // The sequence waits 12 ticks while the master is present, then removes the master, then
        // waits for the summon to end as ORPHANED. A summon that left earlier fails the first
        // step, and its recorded end is printed.
        helper.startSequence()
                // While the master is here, the summon stays.
                .thenIdle(12)
                .thenExecute(() -> {
                    helper.assertTrue(!summon.isRemoved(),
                            "the summon left while its master was here: "
                                    + ENDS.get(summon.getUUID()));
                    // The master is removed without being killed, so the summon's end must come
                    // from losing its master.
                    master.discard();
                })
                .thenWaitUntil(() -> helper.assertTrue(summon.isRemoved()
                                && ENDS.get(summon.getUUID()) == Summon.End.ORPHANED,
                        "the orphaned summon is still here, or ended with " + ENDS.get(summon.getUUID())))
                .thenSucceed();
    }

    /** The hold ends on its own, renews, and dismissal sends it away. */
    private static void holdExpires(GameTestHelper helper) {
        // brief must run out, renewed must be renewed and outlast it, and dismissal then ends
        // renewed.
        floor(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "hold");
        // brief combines a 20-tick hold, untilDawn and returning. The assertion below shows that
        // all three terms are stored.
        Mob brief = SummonTesting.summon(helper, caster, EntityTypes.WOLF, new BlockPos(1, 1, 1),
                Summons.Terms.lasting(20).untilDawn().returning().bond(BondKinds.SUMMON), STILL);
        Mob renewed = SummonTesting.summon(helper, caster, EntityTypes.WOLF, new BlockPos(5, 1, 5),
                Summons.Terms.lasting(20), STILL);
        // The terms are kept.
        helper.assertTrue(Summons.of(brief).map(s -> s.untilDawn() && s.away() == Summon.Away.RETURN
                        && s.ticksLeft(helper.getLevel().getGameTime()) == 20L)
                        .orElse(false),
                "the terms were not kept: " + Summons.of(brief));
        // Both started with 20 ticks. After renewing with 1000, renewed must still be present when
        // brief's hold ends.
        helper.assertTrue(Summons.renew(renewed, 1000), "the hold was not renewed");

        // Waits until brief is gone, then checks why it ended. The finally block removes the
        // caster even when an assertion throws.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(brief.isRemoved(),
                        "the summon outlasted its hold"))
                .thenExecute(() -> {
                    try {
                        helper.assertTrue(ENDS.get(brief.getUUID()) == Summon.End.EXPIRED,
                                "the hold ended with " + ENDS.get(brief.getUUID()));
                        helper.assertTrue(!renewed.isRemoved(), "the renewed summon left with the other");
                        // Dismissing sends it away.
                        helper.assertTrue(Summons.dismiss(renewed) && renewed.isRemoved()
                                        && ENDS.get(renewed.getUUID()) == Summon.End.DISMISSED,
                                "dismissing did not send it away");
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    /** Left far behind, a summon that does not return crumbles, and one that returns comes back. */
    private static void leash(GameTestHelper helper) {
        floor(helper);
        // A platform high above, for the caster to stand on.
        int up = 70;
        // Covers x and z from 0 to 6 at height up, the same 7 by 7 area as the floor.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                helper.setBlock(x, up, z, Blocks.STONE);
            }
        }
        ServerPlayer caster = SummonTesting.caster(helper, "leash");
        // Default terms, which do not return. This summon must end as LEFT_BEHIND.
        Mob crumbles = SummonTesting.summon(helper, caster, EntityTypes.WOLF, new BlockPos(1, 1, 1), still(), STILL);
        Mob returns = SummonTesting.summon(helper, caster, EntityTypes.WOLF, new BlockPos(5, 1, 5),
                still().returning(), STILL);
        // The caster goes up onto the platform, far above both summons.
        caster.setPos(helper.absoluteVec(new Vec3(3.5, up + 1, 3.5)));

        // Both summons have no AI because of STILL. After 100 ticks, 5 seconds, nothing has
        // changed yet. Distance then has to drop below 5, so the returner must be moved to the
        // caster, not walk there.
        helper.startSequence()
                .thenIdle(100)
                .thenExecute(() -> helper.assertTrue(
                        !crumbles.isRemoved() && returns.distanceTo(caster) > 64,
                        "a summon went before its 10 s were up"))
                .thenWaitUntil(() -> helper.assertTrue(
                        crumbles.isRemoved() && returns.distanceTo(caster) < 5,
                        "after 10 s: left-behind removed " + crumbles.isRemoved()
                                + ", returner " + returns.distanceTo(caster) + " blocks away"
                                + " (ended: " + ENDS.get(returns.getUUID()) + ")"))
                .thenExecute(() -> {
                    // The returner must still be a summon after coming back, not something that
                    // ended and was spawned again.
                    try {
                        helper.assertTrue(ENDS.get(crumbles.getUUID()) == Summon.End.LEFT_BEHIND,
                                "it ended with " + ENDS.get(crumbles.getUUID()));
                        helper.assertTrue(!returns.isRemoved() && Summons.summoned(returns),
                                "the returner ended");
                    } finally {
                        // The platform is removed in the finally block, even when an assertion
                        // fails, before the caster is removed.
                        for (int x = 0; x <= 6; x++) {
                            for (int z = 0; z <= 6; z++) {
                                helper.setBlock(x, up, z, Blocks.AIR);
                            }
                        }
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    /**
     * A summon never targets or hurts its caster or a teammate of theirs, and takes no order
     * against them, but attacks a wild mob on command.
     */
    private static void neverTargetsAllies(GameTestHelper helper) {
        floor(helper);
        // The glass walls keep the roaming husk, which has AI here, and the players inside the 5
        // by 5 inner area.
        walls(helper);
        // The caster and the teammate stand two blocks apart on the same row, both within the
        // husk's four-block range from (3,1,4).
        ServerPlayer caster = SummonTesting.caster(helper, "lead", new Vec3(2.5, 1, 2.5));
        ServerPlayer mate = SummonTesting.caster(helper, "mate", new Vec3(4.5, 1, 2.5));
        Teams teams = Teams.get(helper.getLevel().getServer());
        // nextInt(0x10000) adds up to four hex digits to the team name.
        TeamResult made = teams.create(caster.getUUID(), caster.getGameProfile().name(),
                "Summon Test " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)),
                0x6A5ACD);
        // -1 marks a failed create, and the cleanup paths below only disband when team is 0 or
        // more.
        int team = made.ok() ? made.team() : -1;
        // If team setup throws a RuntimeException, the team and both players are cleaned up before
        // it is rethrown, since no sequence will run to remove them.
        try {
            helper.assertTrue(made.ok(), "no team: " + made);
            // The same timestamp is passed to invite and to accept.
            long now = System.currentTimeMillis();
            helper.assertTrue(teams.invite(caster.getUUID(), team, mate.getUUID(),
                                    mate.getGameProfile().name(), TeamRole.MEMBER, now).ok()
                            && teams.accept(mate.getUUID(), mate.getGameProfile().name(), team, now).ok(),
                    "the teammate did not join");
        } catch (RuntimeException e) {
            if (team >= 0) {
                teams.disband(caster.getUUID(), team);
            }
            SummonTesting.leave(helper, caster, mate);
            throw e;
        }

        ServerLevel level = helper.getLevel();
        // Short-sighted on purpose: its follow range is four blocks.
        Mob summon = SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(3, 1, 4),
                Summons.Terms.lasting(0),
                mob -> mob.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(4.0));
        // The wolf has no free will, so it stays in place as a target and does not fight back.
        Wolf wild =
                helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(5, 1, 5));
        // Health is read once here, and every later check compares against these values.
        float casterHealth = caster.getHealth();
        float mateHealth = mate.getHealth();

        // Never, in any tick of this test.
        helper.onEachTick(() -> {
            // Compares by identity against the two player objects and fails the whole test in the
            // first tick where either one is the target.
            if (summon.getTarget() == caster || summon.getTarget() == mate) {
                helper.fail("the summon targeted " + summon.getTarget().getName().getString());
            }
        });

        helper.startSequence()
                .thenIdle(5)
                .thenExecute(() -> {
                    // Setting the target, striking and ordering all come to nothing against allies.
                    summon.setTarget(caster);
                    helper.assertTrue(summon.getTarget() == null,
                            "the summon took its caster for its target");
                    summon.setTarget(mate);
                    helper.assertTrue(summon.getTarget() == null,
                            "the summon took a teammate for its target");
                    // Strikes both allies directly, bypassing targeting, so unchanged health shows
                    // that the blow itself is blocked.
                    summon.doHurtTarget(level, caster);
                    summon.doHurtTarget(level, mate);
                    helper.assertTrue(caster.getHealth() == casterHealth
                                    && mate.getHealth() == mateHealth,
                            "the summon's blow landed on an ally");
                    // An order against them is refused.
                    helper.assertTrue(!Summons.command(summon, Summon.Order.attack(caster)),
                            "the summon was ordered onto its caster");
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    helper.assertTrue(caster.getHealth() == casterHealth
                                    && mate.getHealth() == mateHealth,
                            "an ally was hurt while the summon roamed");
                    // A wild mob may be attacked.
                    helper.assertTrue(Summons.command(summon, Summon.Order.attack(wild))
                                    && summon.getTarget() == wild
                                    && Summons.order(summon).kind() == Summon.Order.Kind.ATTACK,
                            "the summon would not attack a wild wolf");
                    // The target is killed outright. The wait that follows expects the order to go
                    // back to FOLLOW after its target dies.
                    wild.kill(level);
                })
                // Once the target is dead it goes back to following.
                .thenWaitUntil(() -> helper.assertTrue(
                        Summons.order(summon).kind() == Summon.Order.Kind.FOLLOW,
                        "the summon kept its attack order after its target died"))
                .thenExecute(() -> {
                    // Removes the team and both players on the passing path, after the last check.
                    teams.disband(caster.getUUID(), team);
                    SummonTesting.leave(helper, caster, mate);
                })
                .thenSucceed();
    }

    /** A summon dies and leaves nothing; a wild mob, for contrast, drops its loot. */
    private static void leavesNothing(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "drop");
        ServerLevel level = helper.getLevel();
        // It carries something that always drops, so "nothing dropped" means the rule, not the loot table.
        Consumer<Mob> helmet = m -> {
            m.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            m.setDropChance(EquipmentSlot.HEAD, 1.0F);
            m.setNoAi(true);
        };
        Mob summon = SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(1, 1, 1),
                Summons.Terms.lasting(0), helmet);
        Pig wild =
                helper.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(5, 1, 5));
        // The killer is a separate player placed between the two mobs, so the caster is not the
        // one dealing the blows.
        ServerPlayer killer = SummonTesting.caster(helper, "kill", new Vec3(3.5, 1, 5.5));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // 1000 damage from a player attack kills the husk in one hit, as a player kill
                    // would.
                    summon.hurtServer(level, level.damageSources().playerAttack(killer), 1000.0F);
                    // Credit the kill to a player, so the pig drops experience.
                    wild.setLastHurtByPlayer(killer, 100);
                    // Generic damage kills the pig. The player credit set above still decides
                    // whether it drops experience.
                    wild.hurtServer(level, level.damageSources().generic(), 1000.0F);
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    try {
                        // Each box is the mob's block inflated by 2.5 on every side. Relative x
                        // runs -1.5 to 3.5 for the summon and 3.5 to 8.5 for the pig, so the boxes
                        // only touch and drops are not counted twice.
                        AABB mine = new AABB(helper.absolutePos(new BlockPos(1, 1, 1))).inflate(2.5);
                        AABB theirs = new AABB(helper.absolutePos(new BlockPos(5, 1, 5))).inflate(2.5);
                        helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class, mine).isEmpty(),
                                "the summon dropped items");
                        helper.assertTrue(level.getEntitiesOfClass(ExperienceOrb.class, mine).isEmpty(),
                                "the summon dropped experience");
                        // And the other side of it: a wild mob drops, so the check is not one that
                        // passes by the drop never happening at all.
                        helper.assertTrue(!level.getEntitiesOfClass(ExperienceOrb.class, theirs).isEmpty(),
                                "the wild pig dropped no experience (the check is broken)");
                        helper.assertTrue(!level.getEntitiesOfClass(ItemEntity.class, theirs).isEmpty(),
                                "the wild pig dropped nothing (the check is broken)");
                        // Death must be recorded as DIED, not as some other end that also removes
                        // the mob.
                        helper.assertTrue(ENDS.get(summon.getUUID()) == Summon.End.DIED,
                                "the summon's death ended it with " + ENDS.get(summon.getUUID()));
                    } finally {
                        SummonTesting.leave(helper, caster, killer);
                    }
                })
                .thenSucceed();
    }

    /** The terms come back with a mob from disk, and such a summon is not let back in. */
    private static void neverFromDisk(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "disk");
        try {
            ServerLevel level = helper.getLevel();
            Mob summon = SummonTesting.summon(helper, caster, EntityTypes.WOLF, new BlockPos(2, 1, 2),
                    still(), STILL);
            // The output carries registry access so that the entity's data can be written.
            TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            // Writes the mob's data without its type id, so the type is given again when the copy
            // is made below.
            summon.saveWithoutId(out);
            // Builds a new wolf from the saved data with the LOAD reason. The copy is only
            // created, never added to the level, and a failed create gives null.
            Entity loaded = EntityType.create(EntityTypes.WOLF, TagValueInput.create(
                            ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()),
                    level, EntitySpawnReason.LOAD).orElse(null);
            // The copy must still carry the summon terms; otherwise the rejection check below
            // would pass for the wrong reason.
            helper.assertTrue(loaded != null && Summons.summoned(loaded),
                    "the summon's terms were not saved with it");
            // joined is asked about the loaded copy and must refuse it, so a summon cannot come
            // back from saved data.
            helper.assertTrue(!Summons.joined(loaded, true),
                    "a summon from disk would be let back in");
            helper.succeed();
        } finally {
            SummonTesting.leave(helper, caster);
        }
    }

    /**
     * A summon with {@link Summons.Terms#untilDawn()} crumbles at dawn, and one without stands
     * through it.
     */
    private static void crumblesAtDawn(GameTestHelper helper) {
        floor(helper);
        // Runs under "summons_dawn", which stops time advancing, so the clock stays 40 ticks
        // before the 24000-tick day boundary during the idle below.
        helper.setTime(23960);
        ServerPlayer caster = SummonTesting.caster(helper, "dawn");
        // This husk carries untilDawn; plain at (5,5) has the same terms without it, as the
        // control.
        Mob servant = SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(1, 1, 1),
                Summons.Terms.lasting(0).untilDawn(), STILL);
        Mob plain = SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(5, 1, 5),
                Summons.Terms.lasting(0), STILL);
        helper.startSequence()
                // Still before dawn.
                .thenIdle(30)
                .thenExecute(() -> {
                    helper.assertTrue(!servant.isRemoved(),
                            "the servant crumbled before dawn: " + ENDS.get(servant.getUUID()));
                    // 24010 is 10 ticks past the day boundary, so the next check of the clock
                    // should find that dawn has passed.
                    helper.setTime(24010);
                })
                .thenWaitUntil(() -> helper.assertTrue(servant.isRemoved(),
                        "the servant stood past dawn"))
                .thenExecute(() -> {
                    try {
                        helper.assertTrue(ENDS.get(servant.getUUID()) == Summon.End.DAWN,
                                "the servant ended with " + ENDS.get(servant.getUUID()));
                        helper.assertTrue(!plain.isRemoved(),
                                "a summon that does not crumble at dawn left at dawn");
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private static Summons.Terms still() {
        // Tests that use these terms expect the summon to stay for many ticks (leash checks it is
        // still present after 100), so a hold of 0 does not end it on time.
        return Summons.Terms.lasting(0);
    }

    /**
     * Turns a relative block on the floor into the absolute center of its bottom face. For
     * example, (3,5) becomes the absolute block at (3,1,5) plus 0.5 on x and z.
     */
    private static Vec3 spot(GameTestHelper helper, int x, int z) {
        return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(x, 1, z)));
    }

    /** A stone floor under the test area. */
    private static void floor(GameTestHelper helper) {
        // Fills 49 blocks at y 0, x and z from 0 to 6. Every placement in the tests stays inside
        // this area.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A glass wall, two blocks high, around the test area. */
    private static void walls(GameTestHelper helper) {
        // Only the 24 border cells of the 7 by 7 area are set, on both y 1 and y 2.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                if (x == 0 || z == 0 || x == 6 || z == 6) {
                    helper.setBlock(x, 1, z, Blocks.GLASS);
                    helper.setBlock(x, 2, z, Blocks.GLASS);
                }
            }
        }
    }

    /**
     * Static fields are set in the order they appear, so this one is set after the static block
     * above. That works because tests only read it when a body runs, not while CASES is being
     * filled.
     */
    private static final Consumer<Mob> STILL = mob -> mob.setNoAi(true);
}
