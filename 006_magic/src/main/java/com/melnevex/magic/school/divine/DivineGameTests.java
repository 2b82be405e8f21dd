/*
 * Registers the Divine school's game tests with NeoForge and runs them against shrines, favour,
 * spells and petitions. The static block queues each test through test(), which records a 40-tick
 * limit in TESTS and adds a wrapped function to FUNCTIONS. install must be given the mod bus so
 * that both the deferred register and the RegisterGameTestsEvent listener take effect. register
 * then builds one test instance per queued name in the shared "pen" structure. Each body lays a
 * stone floor, sets up favour and entities, asserts, and puts the player, clock and teams back in
 * finally blocks before calling succeed.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.witchery.WitcheryConditions;
import com.melnevex.magic.school.witchery.WitcheryGameTests;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Divine school: offerings and rite hours at a shrine, Blessing, Cleansing,
 * Mend, Hallow and the Plea.
 */
public final class DivineGameTests {

    /**
     * Every test is placed in the same structure, named by this identifier under the mod
     * namespace.
     */
    private static final Identifier PEN = id("pen");

    /**
     * Holds the test bodies under the registry key that register() later points each test instance
     * at; nothing is registered until install passes it the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * Maps test name to its tick limit; the LinkedHashMap keeps the static block's order, so
     * register() adds the tests in that same order.
     */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    static {
        // Each call here both stores a timeout and registers a function, so a test missing from
        // this block is never registered at all.
        test("divine_favour_grows_with_offerings", DivineGameTests::offerings);
        test("divine_offering_at_local_dusk_counts_double", DivineGameTests::rites);
        test("divine_blessing_lands_on_ally_not_stranger", DivineGameTests::blessing);
        test("divine_cleansing_ends_a_magic_bane", DivineGameTests::cleanse);
        test("divine_mend_answers_then_waits", DivineGameTests::mend);
        test("divine_hallow_strikes_the_undead", DivineGameTests::hallow);
        test("divine_plea_shows_its_chance_and_heals", DivineGameTests::plea);
    }

    /**
     * Every body runs with CasterProgress swapped to NONE, and the prior value is restored in a
     * finally block, so a failing assertion cannot leave the global progress state changed for
     * later tests or for normal play.
     */
    private static void test(String name, java.util.function.Consumer<GameTestHelper> body) {
        TESTS.put(name, 40);
        FUNCTIONS.register(name, () -> helper -> {
            // swap hands back the value it replaced, which is kept here so it can be put back
            // afterwards.
            CasterProgress prior = CasterProgress.swap(CasterProgress.NONE);
            try {
                body.accept(helper);
            } finally {
                CasterProgress.swap(prior);
            }
        });
    }

    /**
     * Must be called with the mod event bus; without it neither the test functions nor the test
     * instances exist.
     */
    public static void install(net.neoforged.bus.api.IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DivineGameTests::register);
    }

    /**
     * Each instance's ResourceKey is built from the same id(name) that test() used for the
     * function, which is how the instance finds its body; the TestData gives the shared
     * environment, the PEN structure, the tick limit taken from TESTS, no setup ticks, a required
     * flag and no rotation.
     */
    private static void register(RegisterGameTestsEvent event) {
        net.minecraft.core.Holder<net.minecraft.gametest.framework.TestEnvironmentDefinition<?>> env =
                event.registerEnvironment(id("divine"), new TestEnvironmentDefinition.AllOf());
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(env, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // ---- offerings ----
    
    private static void offerings(GameTestHelper h) {
        // The floor comes first so the shrine and the player have something to stand on.
        floor(h);
        ServerLevel level = h.getLevel();
        BlockPos at = new BlockPos(5, 1, 5);
        h.setBlock(at, DivineContent.HERD_SHRINE.get());
        ServerPlayer caster = WitcheryGameTests.player(h);
        // Kept so the finally block can put the world clock back however the test ends.
        long dayTime = level.getDefaultClockTime();
        try {
            // Rounds down to the start of the current day and adds 6000: a clock of 30500 gives
            // 24000 + 6000 = 30000, and floorDiv keeps rounding downward even for a negative
            // clock.
            h.setTime(Math.floorDiv(dayTime, 24000L) * 24000L + 6000L); // noon
            BlockPos shrine = h.absolutePos(at);
            ShrineBlock block = (ShrineBlock) level.getBlockState(shrine).getBlock();

            ItemStack wheat = new ItemStack(Items.WHEAT, 8);
            // A single offering takes one item from the stack (8 becomes 7) and returns the favour
            // it earned.
            float earned = block.offer(level, shrine, caster, wheat);
            h.assertTrue(Math.abs(earned - 1.0F) < 0.001, "an offering of wheat earned " + earned + ", not 1");
            h.assertTrue(wheat.getCount() == 7, "the offering was not taken");
            h.assertTrue(Grimoire.of(caster).has(School.DIVINE, Mark.PRACTISED),
                    "the first offering did not give Practised");

            // what she hungers for, and what she does not
            ItemStack flesh = new ItemStack(Items.ROTTEN_FLESH);
            // A refused offering has to earn 0 and leave the stack untouched.
            h.assertTrue(block.offer(level, shrine, caster, flesh) == 0 && flesh.getCount() == 1,
                    "the Herd took rotten flesh");

            // a vow bites harder
            block.vow(level, shrine, caster);
            // The vow records HERD as the power the caster is devoted to.
            h.assertTrue(FavourState.of(caster).devoted().orElse(null) == Power.HERD, "the vow did not take");
            // With the vow in place the same wheat earns 1.5, so the total becomes 1 + 1.5 = 2.5.
            float vowed = block.offer(level, shrine, caster, wheat);
            h.assertTrue(Math.abs(vowed - 1.5F) < 0.001, "a vowed offering earned " + vowed + ", not 1.5");
            h.assertTrue(Math.abs(Favour.of(caster, Power.HERD) - 2.5F) < 0.001,
                    "favour is " + Favour.of(caster, Power.HERD));

            // the day has a cap
            for (int i = 0; i < 40; i++) block.offer(level, shrine, caster, new ItemStack(Items.WHEAT));
            // Forty more offerings would add up to 60 at the vowed rate, so the day's total
            // staying at or below 20 (with float slack) shows a daily cap is applied.
            h.assertTrue(FavourState.of(caster).offeredToday(Power.HERD) <= 20.001,
                    "offerings passed the day's cap: " + FavourState.of(caster).offeredToday(Power.HERD));
        } finally {
            // Runs even when an assertion throws, so the clock and the player are always restored.
            h.setTime(dayTime);
            WitcheryGameTests.leave(h, caster);
        }
        h.succeed();
    }

    // ---- rite hours ----
    
    private static void rites(GameTestHelper h) {
        floor(h);
        ServerLevel level = h.getLevel();
        BlockPos at = new BlockPos(5, 1, 5);
        h.setBlock(at, DivineContent.HEARTH_SHRINE.get());
        ServerPlayer caster = WitcheryGameTests.player(h);
        long dayTime = level.getDefaultClockTime();
        try {
            BlockPos shrine = h.absolutePos(at);
            ShrineBlock block = (ShrineBlock) level.getBlockState(shrine).getBlock();

            // noon, then dusk
            long day = Math.floorDiv(dayTime, 24000L) * 24000L;
            h.setTime(day + 6000L);
            h.assertTrue(Rites.at(level, shrine) == Rites.Hour.NONE, "noon is a rite hour");
            float atNoon = block.offer(level, shrine, caster, new ItemStack(Items.BREAD));

            // Day start plus 12000 is 18:00 on the game clock, which the shrine's position should
            // report as the dusk rite hour.
            h.setTime(day + 12000L);
            h.assertTrue(Rites.at(level, shrine) == Rites.Hour.DUSK,
                    "18:00 is not the dusk rite: " + Rites.at(level, shrine));
            float atDusk = block.offer(level, shrine, caster, new ItemStack(Items.BREAD));

            // The same bread earns 1 at noon and 2 at dusk, so the rite hour doubles what an
            // offering earns.
            h.assertTrue(Math.abs(atNoon - 1.0F) < 0.001 && Math.abs(atDusk - 2.0F) < 0.001,
                    "noon earned " + atNoon + ", dusk " + atDusk);
        } finally {
            h.setTime(dayTime);
            WitcheryGameTests.leave(h, caster);
        }
        h.succeed();
    }

    // ---- Blessing ----

    private static void blessing(GameTestHelper h) {
        floor(h);
        ServerPlayer caster = WitcheryGameTests.survivor(h, "cast");
        ServerPlayer ally = WitcheryGameTests.survivor(h, "ally");
        ServerPlayer stranger = WitcheryGameTests.survivor(h, "strg");
        Teams teams = Teams.get(h.getLevel().getServer());
        // A value of -1 means no team was made, so the finally block skips disbanding.
        int team = -1;
        try {
            Tuft.fill(caster);
            // The low 16 bits of the caster's UUID hash, written in hex, keep the team name
            // distinct from one caster to the next.
            TeamResult made = teams.create(caster.getUUID(), caster.getGameProfile().name(),
                    "Bless " + Integer.toHexString(caster.getUUID().hashCode() & 0xffff), 16050898);
            h.assertTrue(made.ok(), "no team: " + made);
            team = made.team();
            // Because of &&, accept is only tried once the invite has succeeded.
            h.assertTrue(teams.invite(caster.getUUID(), team, ally.getUUID(), ally.getGameProfile().name(),
                    TeamRole.MEMBER, System.currentTimeMillis()).ok()
                    && teams.accept(ally.getUUID(), ally.getGameProfile().name(), team, System.currentTimeMillis()).ok(),
                    "the ally did not join");
            // The rest of the test relies on the ally being in the caster's team and the stranger
            // not being in it.
            h.assertTrue(Allegiance.allied(caster, ally) && !Allegiance.allied(caster, stranger),
                    "the teams are not as set");

            Favour.set(caster, Power.HERD, 20.0F);
            Spell bless = SpellExamples.byId("blessing").spell();
            // Recorded so the refused cast below can be shown to cost no tuft.
            float tuft = Tuft.get(caster);

            // a stranger is refused, and the refusal costs nothing
            h.assertTrue(!SpellCaster.cast(caster, bless, stranger, true), "Bless was cast on a stranger");
            h.assertTrue(!Conditions.has(stranger, DivineConditions.BLESSED.getId()), "a stranger was blessed");
            h.assertTrue(Tuft.get(caster) == tuft && Math.abs(Favour.of(caster, Power.HERD) - 20.0F) < 0.001,
                    "a refused blessing took tuft or favour");

            // Against the ally the cast succeeds and costs 5 favour, taking it from 20 to 15.
            h.assertTrue(SpellCaster.cast(caster, bless, ally, true), "Bless was not cast on the ally");
            h.assertTrue(Conditions.has(ally, DivineConditions.BLESSED.getId()), "the ally was not blessed");
            h.assertTrue(Math.abs(Favour.of(caster, Power.HERD) - 15.0F) < 0.001,
                    "the blessing cost " + (20.0F - Favour.of(caster, Power.HERD)) + " favour, not 5.0");

            // the blessing turns one hex aside and is spent
            Conditions.apply(ally, WitcheryConditions.HEXED.get(), 1, 2400, Origin.of(stranger, ally));
            h.assertTrue(!Conditions.has(ally, WitcheryConditions.HEXED.getId()),
                    "the blessing did not block the hex");
            h.assertTrue(!Conditions.has(ally, DivineConditions.BLESSED.getId()), "the blessing was not spent");
        } finally {
            // Only a team that was actually created is disbanded.
            if (team >= 0) {
                teams.disband(caster.getUUID(), team);
            }
            WitcheryGameTests.leave(h, caster);
            WitcheryGameTests.leave(h, ally);
            WitcheryGameTests.leave(h, stranger);
        }
        h.succeed();
    }

    // ---- Cleanse ----
    
    private static void cleanse(GameTestHelper h) {
        floor(h);
        // Block centre at relative (6, 5), next to the player and on the floor.
        Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 5.5));
        ServerPlayer caster = WitcheryGameTests.player(h);
        try {
            WitcheryGameTests.rank(caster, School.DIVINE, Mark.PRACTISED.rank());
            // Cleansing costs 10, so 30 should drop to 20.
            Favour.set(caster, Power.REST, 30.0F);
            Conditions.apply(pig, WitcheryConditions.HEXED.get(), 1, 2400, Origin.of(caster, pig));
            h.assertTrue(Conditions.has(pig, WitcheryConditions.HEXED.getId()), "the hex did not land on the pig");
            // Checks that the hex is something Cleanse can end before the cast is tried, so a
            // failure here is told apart from a failing cast.
            h.assertTrue(DivineGlyphs.cleansable(pig) != null, "Cleanse finds nothing to end");

            boolean cast = com.melnevex.magic.cast.SpellCaster.cast(caster, SpellExamples.byId("cleansing").spell(),
                    pig, true);
            h.assertTrue(cast, "Cleansing was not cast");
            h.assertTrue(!Conditions.has(pig, WitcheryConditions.HEXED.getId()), "Cleanse left the hex");
            h.assertTrue(Math.abs(Favour.of(caster, Power.REST) - 20.0F) < 0.001,
                    "Cleanse cost " + (30.0F - Favour.of(caster, Power.REST)) + " favour");
        } finally {
            WitcheryGameTests.leave(h, caster);
            // The pig is removed in the finally block so it cannot outlast the test.
            pig.discard();
        }
        h.succeed();
    }

    // ---- Mend ----
    
    private static void mend(GameTestHelper h) {
        floor(h);
        ServerPlayer caster = WitcheryGameTests.player(h);
        try {
            caster.connection.markClientLoaded();
            Favour.set(caster, Power.HERD, 5.0F);
            // At 5 favour the petition must be refused, shown by a non-null reason.
            h.assertTrue(Petitions.whyNot(caster, Power.HERD) != null, "Mend was open to a Stranger");

            Favour.set(caster, Power.HERD, 40.0F);
            caster.setHealth(4.0F);
            // At 40 favour and 4 health, Mend must heal the caster to 20 or to full health and
            // cost 15, leaving 25 favour and a cooldown condition.
            h.assertTrue(Petitions.ask(caster, Power.HERD), "Mend was not answered");
            h.assertTrue(caster.getHealth() >= 19.99F || caster.getHealth() >= caster.getMaxHealth() - 0.01F,
                    "Mend did not heal: " + caster.getHealth());
            h.assertTrue(Math.abs(Favour.of(caster, Power.HERD) - 25.0F) < 0.001,
                    "Mend cost " + (40.0F - Favour.of(caster, Power.HERD)));
            h.assertTrue(Conditions.has(caster, DivineConditions.ASKED_HERD.getId()), "Mend left no cooldown");

            // the week
            h.assertTrue(!Petitions.ask(caster, Power.HERD) && Math.abs(Favour.of(caster, Power.HERD) - 25.0F) < 0.001,
                    "Mend was answered twice at once");
        } finally {
            WitcheryGameTests.leave(h, caster);
        }
        h.succeed();
    }

    // ---- Hallow ----

    private static void hallow(GameTestHelper h) {
        floor(h);
        ServerLevel level = h.getLevel();
        BlockPos at = new BlockPos(5, 1, 5);
        h.setBlock(at, DivineContent.REST_SHRINE.get());
        Zombie zombie = h.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new Vec3(8.5, 1, 8.5));
        ServerPlayer caster = WitcheryGameTests.player(h);
        try {
            BlockPos shrine = h.absolutePos(at);
            ShrineBlock block = (ShrineBlock) level.getBlockState(shrine).getBlock();

            Favour.set(caster, Power.REST, 10.0F);
            // At 10 favour hallowing is refused; at 40 it succeeds and costs 20.
            h.assertTrue(!block.hallow(level, shrine, caster, new ItemStack(Items.CANDLE)), "a Stranger hallowed a shrine");

            Favour.set(caster, Power.REST, 40.0F);
            h.assertTrue(block.hallow(level, shrine, caster, new ItemStack(Items.CANDLE)), "the hallow was refused");
            h.assertTrue(Math.abs(Favour.of(caster, Power.REST) - 20.0F) < 0.001,
                    "the hallow cost " + (40.0F - Favour.of(caster, Power.REST)));
            h.assertTrue(level.getBlockState(shrine).getValue(ShrineBlock.HALLOWED), "the shrine does not show its hallow");

            // The zombie stands at relative (8, 8), which has to lie inside the hallowed area
            // around the shrine at (5, 5).
            h.assertTrue(Hallows.forbidsRaising(level, zombie.blockPosition()),
                    "raising is not forbidden on hallowed ground");
        } catch (RuntimeException e) {
            WitcheryGameTests.leave(h, caster);
            zombie.discard();
            throw e;
        }

        // The rest waits two ticks; the shrine position and block are looked up again inside the
        // task.
        h.runAfterDelay(2, () -> {
            try {
                BlockPos shrine = h.absolutePos(at);
                ShrineBlock block = (ShrineBlock) level.getBlockState(shrine).getBlock();
                // strike is called directly so the test need not wait for it to be scheduled.
                Hallows.strike(level);
                h.assertTrue(Conditions.has(zombie, DivineConditions.HALLOW_STRUCK.getId()),
                        "the zombie on hallowed ground was not struck");

                BlockState current = level.getBlockState(shrine);
                // playerWillDestroy is called directly to stand in for the caster breaking the
                // shrine: the remaining 20 favour must fall to 0 and raising must be allowed
                // again.
                block.playerWillDestroy(level, shrine, current, caster);
                h.assertTrue(Favour.of(caster, Power.REST) <= 0.001,
                        "desecration took no favour: " + Favour.of(caster, Power.REST));
                h.assertTrue(!Hallows.forbidsRaising(level, zombie.blockPosition()),
                        "the hallow outlived its desecration");
            } finally {
                // The delayed task does its own cleanup, since the outer method has already
                // returned.
                WitcheryGameTests.leave(h, caster);
                zombie.discard();
            }
            h.succeed();
        });
    }

    // ---- the Plea ----
    
    private static void plea(GameTestHelper h) {
        floor(h);
        ServerPlayer caster = WitcheryGameTests.player(h);
        try {
            // 64 favour with ROAD should give a Plea chance of 32 and pick ROAD as the power.
            Favour.set(caster, Power.ROAD, 64.0F);
            h.assertTrue(Petitions.plea(caster).chance() == 32 && Petitions.plea(caster).power() == Power.ROAD,
                    "the Plea's chance is " + Petitions.plea(caster));
            // At full health the Plea must be refused with a reason.
            h.assertTrue(Petitions.whyNotPlea(caster) != null, "a Plea was open at full health");

            caster.setHealth(4.0F);
            // A roll of 0 is below the 32 chance, so the Plea must be heard, heal fully and leave
            // PLEA_SPENT on the caster.
            h.assertTrue(Petitions.plead(caster, 0), "a roll of 0 against 32% was refused");
            h.assertTrue(caster.getHealth() >= caster.getMaxHealth() - 0.01F, "the Plea did not heal fully");
            h.assertTrue(Conditions.has(caster, DivineConditions.PLEA_SPENT.getId()), "the Plea was not spent");

            caster.setHealth(4.0F);
            // PLEA_SPENT must block a second Plea, even with the same winning roll.
            h.assertTrue(!Petitions.plead(caster, 0), "a second Plea within the week was heard");
        } finally {
            WitcheryGameTests.leave(h, caster);
        }
        h.succeed();
    }

    /**
     * Lays an 11 by 11 stone floor at relative y 0, with x and z from 0 to 10, covering every
     * position the tests use.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x <= 10; x++) for (int z = 0; z <= 10; z++) h.setBlock(x, 0, z, Blocks.STONE);
    }

    /**
     * All test, environment and structure ids share the mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /** The Divine's example spells. */
    public static final Set<String> EXAMPLES = Set.of("blessing", "cleansing");

    /**
     * Holds only static members, so no instance is ever made.
     */
    private DivineGameTests() {
    }
}
