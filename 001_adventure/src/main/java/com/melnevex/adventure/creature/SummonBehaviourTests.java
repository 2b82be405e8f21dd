/*
 * Registers seven NeoForge game tests of summon behaviour and runs them in a fenced pen built
 * inside the creature_pen structure. The CASES table pairs each test name with a test body, an
 * environment key and a tick limit. Both registration handlers walk that same table, so each test
 * finds its function under the same id. registerTests also subscribes a listener that stores each
 * summon's end reason in ENDS, which the tests read after their summon is gone. Tests that make
 * casters hand them to SummonTesting.leave in a finally block or before failing, so those players
 * are removed however the test ends.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.goal.FollowCasterGoal;
import com.melnevex.adventure.creature.goal.HoldPostGoal;
import com.melnevex.adventure.creature.goal.SummonMinds;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.SummonTesting;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the behaviours of a summon: it fights for its caster and never its allies, a thrall crumbles at dawn, a summon
 * gets no level and pays no XP or drops, the hound and Emberkin's blows take effect, a Brimwarden holds its post, remains rise by
 * body plan, and a summoned vanilla mob takes a summon's mind.
 */
@EventBusSubscriber(modid = "melnevex_adventure")
public final class SummonBehaviourTests {

    /** The structure every test runs in. */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /** Why each summon ended, by its UUID. */
    private static final Map<UUID, Summon.End> ENDS = new ConcurrentHashMap<>();

    /**
     * Keyed by test name, in insertion order, so functions and tests are registered in the order
     * listed below. It is filled by the static block before either registration event can fire.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // The third Case argument is the test's tick limit, passed as the max ticks of its
        // TestData: 300 ticks is 15 seconds at 20 ticks a second for the thrall to find and hit
        // the husk.
        CASES.put("summon_thrall_fights_for_its_caster",
                new Case(SummonBehaviourTests::thrallFightsForCaster, "summon_noon", 300));
        // summon_dawn runs no setup function, so this test sets its own time and the frozen clock
        // keeps it there.
        CASES.put("summon_servant_crumbles_at_local_dawn",
                new Case(SummonBehaviourTests::servantCrumblesAtDawn, "summon_dawn", 200));
        CASES.put("summon_gives_no_levels_xp_or_drops",
                new Case(SummonBehaviourTests::noLevelsXpOrDrops, "summon_noon", 60));
        CASES.put("summon_hound_pins_emberkin_burns",
                new Case(SummonBehaviourTests::houndPinsEmberkinBurns, "summon_noon", 40));
        // 400 ticks covers the 300 ticks of watching plus the idles and steps around them.
        CASES.put("summon_brimwarden_holds_its_post",
                new Case(SummonBehaviourTests::brimwardenHoldsPost, "summon_noon", 400));
        // Mostly direct lookups with one spawn and no sequence, so 20 ticks is plenty.
        CASES.put("summon_remains_rise_by_body_plan", new Case(SummonBehaviourTests::raisedForms, "summon_noon", 20));
        CASES.put("summon_vanilla_mob_takes_a_summon_mind",
                new Case(SummonBehaviourTests::vanillaTakesMind, "summon_noon", 20));
    }

    /**
     * Only static members are used; the class is not meant to be instantiated.
     */
    private SummonBehaviourTests() {
    }

    /**
     * RegisterEvent fires once per registry; event.register only runs the lambda for the
     * TEST_FUNCTION registry, where each test body goes in under the same id as its test.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, h -> CASES.forEach((name, c) -> h.register(id(name), c.function())));
    }

    /**
     * Adds the end-reason listener when tests are registered, ahead of any test run, so every
     * summon that ends during a test has its reason stored by UUID.
     */
    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        NeoForge.EVENT_BUS.addListener((SummonEvent.Ended ended) -> ENDS.put(ended.getSummon().getUUID(), ended.getReason()));

        // ADVANCE_TIME is off in both environments, so the day clock stays wherever a test or
        // setup puts it.
        TestEnvironmentDefinition<?> frozen = new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                .set(GameRules.ADVANCE_TIME, false).build());
        // Runs the function with id test/noon as the setup step and nothing as teardown.
        TestEnvironmentDefinition<?> onNoon = new TestEnvironmentDefinition.Functions(Optional.of(id("test/noon")), Optional.empty());

        // The keys here must match each Case's environment string; an unknown key would yield null
        // from environments.get below.
        Map<String, Holder<TestEnvironmentDefinition<?>>> environments = Map.of(
                "summon_noon", event.registerEnvironment(id("summon_noon"), frozen, onNoon),
                "summon_dawn", event.registerEnvironment(id("summon_dawn"), frozen));

        // TestData takes the environment, the PEN structure, the tick limit, zero setup ticks,
        // required = true and no rotation; the function key reuses the test's own id.
        CASES.forEach((name, c) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environments.get(c.environment()), PEN, c.ticks(), 0, true, Rotation.NONE))));
    }

    /** A summoned thrall, a teammate, and a husk: it fights the husk, and nothing of the caster's. */
    private static void thrallFightsForCaster(GameTestHelper helper) {
        // An 11 by 11 pen: stone floor over x and z 0..10, fences on the border.
        pen(helper, 11);
        // The caster and the teammate stand two blocks apart along z, both inside the pen.
        ServerPlayer caster = SummonTesting.caster(helper, "necro", new Vec3(2.5, 1.0, 2.5));
        ServerPlayer mate = SummonTesting.caster(helper, "mate", new Vec3(2.5, 1.0, 4.5));
        Teams teams = Teams.get(helper.getLevel().getServer());

        // The suffix is a random int below 0x10000 in hex, for example 43981 gives "Thrall Test
        // abcd", so team names vary between runs.
        TeamResult made = teams.create(caster.getUUID(), caster.getGameProfile().name(),
                "Thrall Test " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)), 0x7A7A70);
        // -1 stands for no team, so the cleanup below skips disband when creation failed.
        int team = made.ok() ? made.team() : -1;
        // The team is shared state: it leaves the server whether or not the test gets that far.
        Runnable cleanUp = () -> {
            if (team >= 0) {
                teams.disband(caster.getUUID(), team);
            }
            SummonTesting.leave(helper, caster, mate);
        };
        // Invite and accept share one timestamp, so the accept is checked against the same instant
        // the invite was made.
        long now = System.currentTimeMillis();
        // Short-circuit order: invite only if creation worked, accept only if the invite worked;
        // the failure message shows only the create result, whichever step failed.
        if (!made.ok() || !teams.invite(caster.getUUID(), team, mate.getUUID(), mate.getGameProfile().name(), TeamRole.MEMBER, now).ok()
                || !teams.accept(mate.getUUID(), mate.getGameProfile().name(), team, now).ok()) {
            cleanUp.run();
            helper.fail("the team was not made: " + made);
            return;
        }

        // Lasting 180 seconds, well past the 15-second limit, so expiry cannot end the thrall
        // during this test.
        Mob thrall = SummonTesting.summon(helper, caster, Creatures.HOLLOW_THRALL.type(),
                new BlockPos(3, 1, 3), Summons.Terms.lastingSeconds(180));
        // With no free will the husk does not move or attack, so its health drops only through the
        // thrall.
        Husk husk = helper.spawnWithNoFreeWill(EntityTypes.HUSK, new BlockPos(8, 1, 8));
        // Full healths taken before any tick runs, to compare against after the fight.
        float huskFull = husk.getHealth();
        float casterFull = caster.getHealth();
        float mateFull = mate.getHealth();

        // Checked right away, before the thrall has ticked once.
        helper.assertTrue(Allegiance.allied(thrall, mate) && !Allegiance.mayTarget(thrall, mate),
                "the thrall is not the teammate's ally");
        // It must never go for an ally.
        helper.onEachTick(() -> {
            // Runs every tick until the test ends; the first tick the caster or mate becomes the
            // target cleans up and fails at once.
            if (thrall.getTarget() == caster || thrall.getTarget() == mate) {
                cleanUp.run();
                helper.fail("the thrall took an ally for its target: " + thrall.getTarget().getName().getString());
            }
        });

        // thenWaitUntil retries its assertion every tick until it passes or the 300-tick limit is
        // reached.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(thrall.getTarget() == husk && husk.getHealth() < huskFull,
                        "the thrall has not gone for the husk (target " + thrall.getTarget() + ", husk " + husk.getHealth() + ")"))
                .thenExecute(() -> {
                    // The finally block disbands the team and removes the players even when an
                    // assertion here throws.
                    try {
                        helper.assertTrue(caster.getHealth() == casterFull && mate.getHealth() == mateFull, "an ally was hurt");
                        helper.assertTrue(!thrall.isRemoved() && Summons.summoned(thrall),
                                "the thrall ended: " + ENDS.get(thrall.getUUID()));
                    } finally {
                        cleanUp.run();
                    }
                })
                .thenSucceed();
    }

    /**
     * A thrall keeps dawn and crumbles when it comes; an Emberkin does not keep dawn and is still standing after it.
     */
    private static void servantCrumblesAtDawn(GameTestHelper helper) {
        // The thrall and the Emberkin are placed at opposite corners, the caster in the middle.
        pen(helper, 11);
        // 23960 is 40 ticks short of 24000, the tick where the next day begins.
        helper.setTime(23960L); // just before dawn; the clock is frozen
        ServerPlayer caster = SummonTesting.caster(helper, "dawn", new Vec3(5.5, 1.0, 5.5));
        Mob thrall = SummonTesting.summon(helper, caster, Creatures.HOLLOW_THRALL.type(), new BlockPos(2, 1, 2), Summons.Terms.lasting(0));
        Mob emberkin = SummonTesting.summon(helper, caster, Creatures.EMBERKIN.type(), new BlockPos(8, 1, 8), Summons.Terms.lasting(0));

        // orElse(false) makes the check fail when the thrall has no summon record; on the next
        // line orElse(true) does the same for the Emberkin.
        helper.assertTrue(Summons.of(thrall).map(s -> s.untilDawn()).orElse(false), "the thrall does not keep dawn");
        helper.assertTrue(!Summons.of(emberkin).map(s -> s.untilDawn()).orElse(true), "the Emberkin keeps dawn");

        // The clock is frozen at 23960 during these 30 ticks, so the thrall must still stand when
        // they end.
        helper.startSequence()
                .thenIdle(30)
                .thenExecute(() -> {
                    helper.assertTrue(!thrall.isRemoved(), "the thrall crumbled before dawn: " + ENDS.get(thrall.getUUID()));
                    // 24010 is 10 ticks into the next day, which should make the thrall crumble.
                    helper.setTime(24010L); // into the next day
                })
                .thenWaitUntil(() -> helper.assertTrue(thrall.isRemoved(), "the thrall stood past dawn"))
                .thenExecute(() -> {
                    try {
                        // Reads the reason the listener stored, since the thrall itself has
                        // already been removed.
                        helper.assertTrue(ENDS.get(thrall.getUUID()) == Summon.End.DAWN,
                                "the thrall ended with " + ENDS.get(thrall.getUUID()));
                        helper.assertTrue(!emberkin.isRemoved(), "the Emberkin left at dawn: " + ENDS.get(emberkin.getUUID()));
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    /** A summon gets no level, and killing one pays no XP and leaves nothing behind. */
    private static void noLevelsXpOrDrops(GameTestHelper helper) {
        pen(helper, 11);
        ServerPlayer caster = SummonTesting.caster(helper, "lvl", new Vec3(5.5, 1.0, 1.5));
        ServerPlayer killer = SummonTesting.caster(helper, "kill", new Vec3(5.5, 1.0, 9.5));
        ServerLevel level = helper.getLevel();
        // still() is passed to SummonTesting.summon, meant to keep the thrall on (2, 1, 2), the
        // spot the drop search centres on.
        Mob thrall = SummonTesting.summon(helper, caster, Creatures.HOLLOW_THRALL.type(), new BlockPos(2, 1, 2), Summons.Terms.lasting(0), still());
        // A thrall spawned without a caster.
        Mob unbound = helper.spawnWithNoFreeWill(Creatures.HOLLOW_THRALL.type(), new BlockPos(2, 1, 8));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Checked after two ticks, for both the cast thrall and the one spawned on its
                    // own.
                    helper.assertTrue(!RpgData.mob(thrall).scaled() && !RpgData.mob(unbound).scaled(), "a summon got a level");
                    helper.assertTrue(Bonds.isSummon(unbound) && SummonMinds.unbound(unbound), "the egg-born thrall is not Unbound");
                    // The killer's adventure XP before the kill; it must be unchanged afterwards.
                    long before = AdventureData.get(killer).xp();
                    // A player-attack source makes this a kill by the killer; 1000 damage is meant
                    // to kill the thrall in one hit.
                    thrall.hurtServer(level, level.damageSources().playerAttack(killer), 1000.0f);
                    helper.assertTrue(thrall.isDeadOrDying(), "the thrall did not die");
                    helper.assertTrue(AdventureData.get(killer).xp() == before,
                            "killing a summon paid " + (AdventureData.get(killer).xp() - before) + " XP");
                })
                // Give any drops time to appear.
                .thenIdle(3)
                .thenExecute(() -> {
                    try {
                        // One block's box grown by 2.5 on every side: a 6 by 6 by 6 region around
                        // the thrall's spot.
                        AABB around = new AABB(helper.absolutePos(new BlockPos(2, 1, 2))).inflate(2.5);
                        helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class, around).isEmpty()
                                        && level.getEntitiesOfClass(ExperienceOrb.class, around).isEmpty(),
                                "the summon left something behind");
                        // The death must be recorded as DIED, not as some other end.
                        helper.assertTrue(ENDS.get(thrall.getUUID()) == Summon.End.DIED, "the summon's death ended it with " + ENDS.get(thrall.getUUID()));
                    } finally {
                        SummonTesting.leave(helper, caster, killer);
                    }
                })
                .thenSucceed();
    }

    /** The Hound's bite pins, the Emberkin's blow burns, and the Emberkin is fire immune. */
    private static void houndPinsEmberkinBurns(GameTestHelper helper) {
        pen(helper, 11);
        ServerPlayer caster = SummonTesting.caster(helper, "bite", new Vec3(5.5, 1.0, 5.5));
        ServerLevel level = helper.getLevel();
        // Both summons have no AI, so the only hits are the direct doHurtTarget calls below.
        Mob hound = SummonTesting.summon(helper, caster, Creatures.BONE_HOUND.type(), new BlockPos(2, 1, 2), Summons.Terms.lasting(0), still());
        Mob emberkin = SummonTesting.summon(helper, caster, Creatures.EMBERKIN.type(), new BlockPos(8, 1, 2), Summons.Terms.lasting(0), still());
        // Each husk stands two blocks in front of the summon that hits it.
        Husk bitten = helper.spawnWithNoFreeWill(EntityTypes.HUSK, new BlockPos(2, 1, 4));
        Husk burnt = helper.spawnWithNoFreeWill(EntityTypes.HUSK, new BlockPos(8, 1, 4));

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    try {
                        // doHurtTarget returns whether the hit landed; hasEffect is checked first,
                        // so getEffect is not null here, and a duration of at most 40 ticks is at
                        // most 2 seconds of slowness.
                        helper.assertTrue(hound.doHurtTarget(level, bitten) && bitten.hasEffect(MobEffects.SLOWNESS)
                                        && bitten.getEffect(MobEffects.SLOWNESS).getDuration() <= 40,
                                "the hound's bite did not pin");
                        helper.assertTrue(emberkin.doHurtTarget(level, burnt) && burnt.isOnFire(), "the Emberkin's blow did not burn");
                        // Checked on the type's flag, without any fire being applied.
                        helper.assertTrue(emberkin.fireImmune(), "the Emberkin is not fire immune");
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    /** The Brimwarden told to stay walks about its post but keeps near it, and gives the post up when told to follow. */
    private static void brimwardenHoldsPost(GameTestHelper helper) {
        pen(helper, 11);
        ServerPlayer caster = SummonTesting.caster(helper, "ward", new Vec3(1.5, 1.0, 1.5));
        // No still() here: the Brimwarden needs its AI to walk about its post.
        Mob warden = SummonTesting.summon(helper, caster, Creatures.BRIMWARDEN.type(), new BlockPos(5, 1, 5), Summons.Terms.lasting(0));
        // Its post is where it was summoned.
        BlockPos post = helper.absolutePos(new BlockPos(5, 1, 5));
        // One-element arrays let the sequence lambdas, which may only capture effectively final
        // locals, update these values across steps.
        double[] farthest = {0.0};
        Vec3[] start = {null};

        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // Summons.command returns whether the order was taken; the assertion fails if
                    // it was not.
                    helper.assertTrue(Summons.command(warden, Summon.Order.stay(post)), "the Brimwarden would not stay");
                    start[0] = warden.position();
                })
                .thenExecuteFor(300, () -> farthest[0] = Math.max(farthest[0], warden.position().distanceTo(Vec3.atBottomCenterOf(post))))
                .thenExecute(() -> {
                    // The stay order must make the post the mob's home with a radius of 16.
                    helper.assertTrue(warden.hasHome() && warden.getHomePosition().equals(post) && warden.getHomeRadius() == 16,
                            "its post is not its home: " + warden.getHomePosition() + " r " + warden.getHomeRadius());
                    // The farthest distance must fall between 1.5 and 6.5 blocks: a warden that
                    // never left its block reads near 0 and fails, one that reached 7 blocks out
                    // fails the other way.
                    helper.assertTrue(farthest[0] <= 6.5, "it wandered " + farthest[0] + " blocks from its post");
                    helper.assertTrue(farthest[0] >= 1.5, "it never walked its circle (at most " + farthest[0] + " blocks out)");
                    // Following must clear the home, checked three ticks later.
                    helper.assertTrue(Summons.command(warden, Summon.Order.FOLLOW), "it would not follow again");
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    try {
                        helper.assertTrue(!warden.hasHome(), "following, it still keeps its post as home");
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    /** Remains rise as the form their body plan gives, and the rest do not rise at all. */
    private static void raisedForms(GameTestHelper helper) {
        // == compares by identity; each entity type is a single registered instance, so a matching
        // form is the same object.
        helper.assertTrue(Summons.raisedForm(EntityTypes.ZOMBIE) == Creatures.HOLLOW_THRALL.type(), "a zombie does not rise as a thrall");
        helper.assertTrue(Summons.raisedForm(EntityTypes.VILLAGER) == Creatures.HOLLOW_THRALL.type(), "a villager does not rise as a thrall");
        helper.assertTrue(Summons.raisedForm(EntityTypes.WOLF) == Creatures.BONE_HOUND.type(), "a wolf does not rise as a hound");
        helper.assertTrue(Summons.raisedForm(EntityTypes.SPIDER) == Creatures.BONE_HOUND.type(), "a spider does not rise as a hound");
        helper.assertTrue(Summons.raisedForm(EntityTypes.BAT) == Creatures.CARRION_WING.type(), "a bat does not rise as a wing");
        helper.assertTrue(Summons.raisedForm(Creatures.OWL.type()) == Creatures.CARRION_WING.type(), "an owl does not rise as a wing");
        // Each of these types must have no raised form: raisedForm returns null for it.
        for (EntityType<?> never : new EntityType<?>[] {
                EntityTypes.GOAT, EntityTypes.COD, EntityTypes.PLAYER, EntityTypes.WITHER,
                EntityTypes.IRON_GOLEM, EntityTypes.ARMOR_STAND,
                Creatures.HOLLOW_THRALL.type(), Creatures.EMBERKIN.type()
        }) {
            // The message names the type and the form it would rise as.
            helper.assertTrue(Summons.raisedForm(never) == null, never + " would rise as " + Summons.raisedForm(never));
        }
        // A named zombie may not be raised.
        pen(helper, 5);
        // Both zombies are placed apart inside a 5 by 5 pen; only the second gets a custom name.
        Zombie plain = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 1));
        Zombie named = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, 1, 3));
        named.setCustomName(Component.literal("Gerald"));
        // One check covers both: the plain zombie must be raisable and the named one not.
        helper.assertTrue(Summons.mayRaise(plain) && !Summons.mayRaise(named), "the named zombie may be raised, or the plain one may not");
        // Everything here is checked at once, so the test succeeds without a sequence.
        helper.succeed();
    }

    /**
     * A summoned vanilla zombie gets the goals to follow its caster and hold a post, and its targeting is a summon's: six target
     * goals, three of them the summon mind's own.
     */
    private static void vanillaTakesMind(GameTestHelper helper) {
        pen(helper, 5);
        ServerPlayer caster = SummonTesting.caster(helper, "zmb", new Vec3(2.5, 1.0, 2.5));
        // The finally removes the caster whether the assertions pass or throw.
        try {
            Mob zombie = SummonTesting.summon(helper, caster, EntityTypes.ZOMBIE, new BlockPos(1, 1, 1), Summons.Terms.lasting(0),
                    still());

            // Movement goals and target goals come from two separate selectors.
            Set<WrappedGoal> goals = zombie.goalSelector.getAvailableGoals();
            Set<WrappedGoal> targets = zombie.targetSelector.getAvailableGoals();
            // The zombie must carry at least one FollowCasterGoal and one HoldPostGoal.
            helper.assertTrue(goals.stream().anyMatch(g -> g.getGoal() instanceof FollowCasterGoal)
                            && goals.stream().anyMatch(g -> g.getGoal() instanceof HoldPostGoal),
                    "the summoned zombie cannot follow or hold a post");
            // A goal counts as the summon mind's own when its class is declared inside
            // SummonMinds, found through getEnclosingClass.
            long mind = targets.stream().filter(g -> g.getGoal().getClass().getEnclosingClass() == SummonMinds.class).count();
            // Exactly six target goals in all, three of them from SummonMinds.
            helper.assertTrue(targets.size() == 6 && mind == 3L,
                    "the summoned zombie's targeting is not a summon's: " + targets.size() + " target goals, " + mind + " of them the summon mind's own");
            helper.succeed();
        } finally {
            SummonTesting.leave(helper, caster);
        }
    }

    /** Turns the mob's AI off, so it stays where it was put. */
    private static Consumer<Mob> still() {
        // With no AI the mob neither moves nor attacks on its own, so a test controls every hit.
        return mob -> mob.setNoAi(true);
    }

    /** A stone floor, and a fence ring two high. */
    private static void pen(GameTestHelper helper, int size) {
        // Coordinates are relative to the test structure; size 11 lays a 121-block floor and a
        // 40-post ring, two fences high on the border.
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                // A cell is on the border when either coordinate is 0 or size - 1.
                boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
                if (edge) {
                    helper.setBlock(x, 1, z, Blocks.OAK_FENCE);
                    helper.setBlock(x, 2, z, Blocks.OAK_FENCE);
                }
            }
        }
    }

    /**
     * Every registered id, function, test and environment, shares the melnevex_adventure
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /**
     * function is the test body, environment a key into the map in registerTests, ticks the test's
     * tick limit.
     */
    private record Case(Consumer<GameTestHelper> function, String environment, int ticks) {
    }
}
