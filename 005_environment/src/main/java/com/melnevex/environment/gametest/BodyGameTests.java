/*
 * Registers five function-based game tests of the body system and the two test environments they
 * run under. The static block puts the test functions into a DeferredRegister; install hands that
 * register to the mod bus and listens for RegisterGameTestsEvent, where each test is bound to its
 * function by a shared id, the pool structure and a tick limit. A test typically adds a fake
 * player, pins a Reading over its own box through an EnvironmentModifier, waits with
 * runAfterDelay, then unregisters the modifier, removes the player and asserts. The helpers at the
 * end build readings, players and ids.
 */
package com.melnevex.environment.gametest;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.body.Assessment;
import com.melnevex.environment.body.Body;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.body.BodyProvider;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.body.Mode;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests of the body.
 *
 * <p>They are registered test functions, not {@code @GameTest} methods: a failed
 * assertion throws, and the {@code FunctionGameTestInstance} turns that into a failed test.
 *
 * <p>Each test produces its conditions by pinning a {@link Reading} inside the test's
 * own box through an {@link EnvironmentModifier}, so it asks no particular world of the test.
 */
public final class BodyGameTests {

    /** The structure every test runs in. */
    private static final Identifier POOL = id("pool");

    /**
     * Each function's registry path must equal the name later passed to test(), because the test
     * instance looks its function up by that same key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    static {
        // Entries are added in the static initializer, so they already exist when install
        // registers FUNCTIONS on the mod bus; a DeferredRegister takes no new entries after that.
        FUNCTIONS.register("body_hypoxia_at_altitude", () -> BodyGameTests::hypoxiaAtAltitude);
        FUNCTIONS.register("body_cold_water_hypothermia", () -> BodyGameTests::coldWaterHypothermia);
        FUNCTIONS.register("body_realistic_rule", () -> BodyGameTests::realisticRule);
        FUNCTIONS.register("body_air_pocket", () -> BodyGameTests::airPocket);
        FUNCTIONS.register("body_mob_outside_tolerance", () -> BodyGameTests::mobOutsideTolerance);
    }

    /**
     * Only static members; never instantiated.
     */
    private BodyGameTests() {}

    /** Registers the test functions and the tests on the mod bus. */
    public static void install(IEventBus modBus) {
        // Without this the TEST_FUNCTION keys used by the tests would resolve to nothing.
        FUNCTIONS.register(modBus);
        modBus.addListener(BodyGameTests::register);
    }

    /**
     * Two environments: body is an AllOf of no definitions, so it leaves game rules as they are,
     * and body_realistic switches CoreEnvironment.REALISTIC_ENVIRONMENT on for its batch.
     */
    private static void register(RegisterGameTestsEvent event) {
        // hypoxiaAtAltitude relies on this environment changing nothing, since it asserts that the
        // default mode is Forgiving.
        Holder<TestEnvironmentDefinition<?>> forgiving = event.registerEnvironment(
                id("body"), (TestEnvironmentDefinition) new TestEnvironmentDefinition.AllOf());
        Holder<TestEnvironmentDefinition<?>> realistic = event.registerEnvironment(
                id("body_realistic"), (TestEnvironmentDefinition) new TestEnvironmentDefinition.SetGameRules(
                        new GameRuleMap.Builder().set(CoreEnvironment.REALISTIC_ENVIRONMENT, true).build()));

        // Each limit must cover the test's last delayed check: cold water checks at 2400 ticks, so
        // it gets 3000; the others finish by tick 130 and get 200 or 300.
        test(event, forgiving, "body_hypoxia_at_altitude", 200);
        test(event, realistic, "body_cold_water_hypothermia", 3000);
        test(event, realistic, "body_realistic_rule", 200);
        test(event, forgiving, "body_air_pocket", 200);
        test(event, forgiving, "body_mob_outside_tolerance", 300);
    }

    private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
            String name, int maxTicks) {

        // Every test runs in the same unrotated pool structure, so relative positions used below,
        // such as the player at (2.5, 1, 2.5), land on the same blocks each time.
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(environment, POOL, maxTicks,
                0, true, Rotation.NONE);
        // The test id and the function key are both id(name), which is what ties each test to the
        // function registered in the static block.
        event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
    }

    // --- Forgiving: altitude sickness, felt and measurable ------------------

    private static void hypoxiaAtAltitude(GameTestHelper helper) {
        ServerPlayer player = player(helper, "high");
        // The predicate accepts every position, so the whole box reads as air at +1,100 m and 20
        // degrees; the incoming reading is discarded.
        EnvironmentModifier pin = pin(helper, pos -> true, r -> air(1100.0, 20.0));
        EnvironmentModifier.register(pin);

        // After 60 ticks (3 s). On a failed assertion the pin and the player are removed before
        // rethrowing; on success only the pin goes, and the player stays for the second check.
        helper.runAfterDelay(60L, () -> {
            try {
                // A null here is caught by the next assertion, which throws before c.stage() is
                // reached.
                Condition c = Conditions.get(player, BodyKinds.HYPOXIA).orElse(null);
                helper.assertTrue(c != null, "no hypoxia at +1,100 m: " + Conditions.of(player));
                helper.assertTrue(c.stage() == 2, "hypoxia at +1,100 m is stage " + c.stage() + ", not 2 (moderate)");
                helper.assertTrue(c.provider().equals(Optional.of(BodyProvider.ID)),
                        "hypoxia is not the body's: " + c.provider());
                helper.assertTrue(c.origin().type() == Origin.Type.ENVIRONMENT
                                && c.origin().detail().isPresent()
                                && mentions(c.origin().detail().get(), "1,100"),
                        "the cause line does not give the altitude: " + c.origin());
                helper.assertTrue(c.until().isPresent(), "hypoxia has no until line");
                helper.assertTrue(c.severity() > 0f, "hypoxia's meter is empty");

                // Forgiving does not slow mining.
                helper.assertTrue(player.getAttribute(Attributes.BLOCK_BREAK_SPEED)
                                .getModifier(mining()) == null,
                        "Forgiving hypoxia slowed mining on a resting player");

                helper.assertTrue(BodySystem.mode(helper.getLevel()) == Mode.FORGIVING,
                        "the default is not Forgiving");
            } catch (RuntimeException e) {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                throw e;
            }
            // Lifting the pin lets the remaining 70 ticks before the second check run in the box's
            // ordinary air, where the hypoxia should clear.
            EnvironmentModifier.unregister(pin);
        });

        // Once the thin air is gone, the hypoxia must clear.
        helper.runAfterDelay(130L, () -> {
            // Read first and asserted only after leave, so the player is removed whether or not
            // the assertion fails.
            boolean gone = !Conditions.has(player, BodyKinds.HYPOXIA);
            leave(helper, player);
            helper.assertTrue(gone, "hypoxia outlasted the thin air");
            helper.succeed();
        });
    }

    // --- Realistic: cold water, stage by stage, each worse than the last ----

    private static void coldWaterHypothermia(GameTestHelper helper) {
        ServerPlayer player = player(helper, "cold");
        // Every position reads as water 3 m deep at 1 degree.
        EnvironmentModifier pin = pin(helper, pos -> true, r -> water(3.0, 1.0));
        EnvironmentModifier.register(pin);

        // In cold water the stage may only rise; the highest seen is kept.
        int[] seen = {-1};
        // Runs on every tick: seen starts at -1 (no hypothermia yet) and keeps the highest stage;
        // a drop, say from 2 to 1, cleans up and fails at once, and fail throws, so seen is not
        // updated.
        helper.onEachTick(() -> {
            Conditions.get(player, BodyKinds.HYPOTHERMIA).ifPresent(c -> {
                if (c.stage() < seen[0]) {
                    EnvironmentModifier.unregister(pin);
                    leave(helper, player);
                    helper.fail("hypothermia went back from stage " + seen[0]
                            + " to " + c.stage() + " in cold water");
                }
                seen[0] = Math.max(seen[0], c.stage());
            });
        });

        // After 50 s there must be hypothermia and a core below 35 degrees.
        helper.runAfterDelay(1000L, () -> {
            // After 1000 ticks (50 s) at least stage 1 must have been seen and the core must be
            // under 35 degrees.
            double core = BodySystem.body(player).coreC();
            if (seen[0] < 1 || core >= 35.0) {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.fail(String.format(Locale.ROOT,
                        "after 50 s in 1-degree water: stage %d, core %.2f", seen[0], core));
            }
        });

        // After 2400 ticks (120 s); cleanup comes before the assertions so a failure leaves no pin
        // or player behind.
        helper.runAfterDelay(2400L, () -> {
            double core = BodySystem.body(player).coreC();
            Condition c = Conditions.get(player, BodyKinds.HYPOTHERMIA).orElse(null);
            EnvironmentModifier.unregister(pin);
            leave(helper, player);

            // If c is null this throws first, so the later c.origin() call never meets a null.
            helper.assertTrue(c != null && c.stage() >= 2,
                    "no stage II hypothermia after two minutes in 1-degree water: " + c);
            // Realistic does not stop at Forgiving's floor.
            helper.assertTrue(core < Mode.FORGIVING.coreMinC(),
                    String.format(Locale.ROOT, "Realistic's core stopped at %.2f, at or above Forgiving's floor",
                            core));
            // The water reading's temperature is 1.0, so the cause line or its arguments should
            // contain that text.
            helper.assertTrue(c.origin().detail()
                            .map(d -> mentions(d, "1.0")).orElse(false),
                    "the cause line does not give the water's temperature: " + c.origin());
            helper.succeed();
        });
    }

    // --- The gamerule moves the backend between its two models --------------

    private static void realisticRule(GameTestHelper helper) {
        // The test environment turned it on; the body now ticks under it.
        helper.assertTrue(helper.getLevel().getGameRules()
                        .get(CoreEnvironment.REALISTIC_ENVIRONMENT),
                "the batch did not turn the rule on");
        // Mode is read from the level, so it follows the gamerule the environment set.
        helper.assertTrue(BodySystem.mode(helper.getLevel()) == Mode.REALISTIC,
                "the rule did not make the body Realistic");

        // Realistic's body clock runs four times Forgiving's.
        near(helper, 4.0, Mode.REALISTIC.bodyClock() / Mode.FORGIVING.bodyClock(), 1e-9,
                "Realistic's body clock against Forgiving's");

        // Same thin air as the Forgiving hypoxia test, now under Realistic.
        ServerPlayer player = player(helper, "rule");
        EnvironmentModifier pin = pin(helper, pos -> true, r -> air(1100.0, 20.0));
        EnvironmentModifier.register(pin);
        helper.runAfterDelay(60L, () -> {
            try {
                // Moderate hypoxia is stage 2 here as under Forgiving.
                Assessment a = BodySystem.body(player).last();
                // last() is null until the body has stepped, hence the guard before a.mode().
                helper.assertTrue(a != null && a.mode() == Mode.REALISTIC,
                        "the body did not step under Realistic: "
                                + (a == null ? null : a.mode()));
                helper.assertTrue(Conditions.get(player, BodyKinds.HYPOXIA)
                                .map(c -> c.stage() == 2).orElse(false),
                        "no moderate hypoxia");

                // Under Realistic, hypoxia slows mining.
                AttributeModifier modifier = player.getAttribute(Attributes.BLOCK_BREAK_SPEED)
                        .getModifier(mining());
                // Asks for a modifier amount below -0.5, not merely any modifier on block break
                // speed.
                helper.assertTrue(modifier != null && modifier.amount() < -0.5,
                        "Realistic hypoxia did not slow mining: " + modifier);
                helper.succeed();
            } finally {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
            }
        });
    }

    // --- The body breathes the air it is given, wherever it is given -------

    /**
     * Air is wherever the environment says it is: a submerged player breathes an air
     * pocket's air and not the water.
     */
    private static void airPocket(GameTestHelper helper) {
        // A four-deep shaft of water in the middle of the box.
        for (int y = 1; y <= 4; y++) {
            // The column x = 2, z = 2 holds the player's spawn point (2.5, 1, 2.5), so the player
            // stands submerged.
            helper.setBlock(2, y, 2, Blocks.WATER);
        }
        ServerPlayer player = player(helper, "bell");
        // The current game time is passed to sample below.
        long start = helper.getLevel().getGameTime();
        // forgetPockets is called after each change to the registered modifiers and before the
        // next breathing check, here and after the pocket is added or removed.
        BodySystem.forgetPockets();

        helper.assertTrue(!breathes(player), "water let the player breathe before any pocket");
        // The baseline: without a pocket the sampled body must not be breathing.
        Assessment before = BodySystem.sample(player, start);
        helper.assertTrue(before != null && !before.breathing(),
                "the body breathed under water without a pocket");
        // Nitrogen in tissue 0 before the pocket, compared after 65 ticks.
        double n2Before = BodySystem.body(player).tissues().nitrogen(0);

        // A bell at two and a half atmospheres, in Forgiving.
        EnvironmentModifier pocket = pin(helper, pos -> true, r -> pocket(2.5, r));
        EnvironmentModifier.register(pocket);
        BodySystem.forgetPockets();

        // Only this first breathing check is guarded; if it fails, the pocket and the player are
        // removed before rethrowing.
        try {
            helper.assertTrue(breathes(player), "the air pocket did not let the player breathe");
        } catch (RuntimeException e) {
            EnvironmentModifier.unregister(pocket);
            leave(helper, player);
            throw e;
        }

        // A little over three seconds in the pocket.
        helper.runAfterDelay(65L, () -> {
            // 65 ticks is 3.25 s at 20 ticks per second; the body's state is read before the
            // pocket is removed so it reflects time spent in it.
            Body body = BodySystem.body(player);
            Assessment a = body.last();
            double n2 = body.tissues().nitrogen(0);

            EnvironmentModifier.unregister(pocket);
            BodySystem.forgetPockets();
            // With the pocket unregistered and forgotten, the same water must stop the player
            // breathing again.
            boolean drownsAgain = !breathes(player);
            leave(helper, player);

            // Assertions come after cleanup, so a failure leaves nothing registered.
            helper.assertTrue(a != null && a.breathing(), "the body did not breathe the pocket's air");
            // The pocket is built from 2.5 atm converted to kPa, so the assessment should give
            // back 2.5 within 1e-6.
            near(helper, 2.5, a.ambientAtm(), 1e-6, "the pocket's pressure");
            // The pocket's air is neither thin nor narcotic.
            helper.assertTrue(!a.hypoxia().present() && !a.narcosis().present(),
                    "air at 2.5 atm is neither thin nor narcotic: " + a);
            // And the fast tissue took up nitrogen at the pocket's pressure.
            helper.assertTrue(n2 > n2Before + 0.002,
                    String.format(Locale.ROOT, "the fast tissue did not take up nitrogen: %.3f then %.3f",
                            n2Before, n2));

            helper.assertTrue(drownsAgain, "without the pocket the water still let the player breathe");
            helper.succeed();
        });
    }

    private static boolean breathes(ServerPlayer player) {
        // canBreathe starts false, so breathes returns true only if some listener sets it.
        LivingBreatheEvent event = new LivingBreatheEvent(player, false, 1, 4);
        // Posting runs the listeners at once, so the answer reflects the modifiers registered at
        // this moment.
        NeoForge.EVENT_BUS.post(event);
        return event.canBreathe();
    }

    // --- Mobs outside their tolerance -----------------------------------------

    private static void mobOutsideTolerance(GameTestHelper helper) {
        // A stone floor under both cows.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                // A 7 by 7 stone floor at y = 0 under both spawn points.
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // No free will, so neither cow walks into or out of the heated area.
        Cow hot = helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(1, 1, 1));
        Cow calm = helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(5, 1, 5));

        // Only the air around the hot cow is heated.
        BlockPos hotAt = helper.absolutePos(new BlockPos(1, 1, 1));
        // Positions within one block of the hot cow in x and z, at any height in the box: with the
        // hot cow at (1, 1, 1) that is x and z 0 to 2, while the calm cow at (5, 1, 5) is four
        // blocks away and outside.
        EnvironmentModifier pin = pin(helper, pos -> Math.abs(pos.getX() - hotAt.getX()) <= 1
                && Math.abs(pos.getZ() - hotAt.getZ()) <= 1, r -> air(0.0, 70.0));
        // Sea-level pressure at 70 degrees for the heated columns only.
        EnvironmentModifier.register(pin);

        // Give the body time to act on the hot cow.
        helper.runAfterDelay(130L, () -> {
            try {
                // Checked after 130 ticks, the time given for the body to act on the hot cow.
                helper.assertTrue(hot.hasEffect(MobEffects.SLOWNESS)
                                && hot.hasEffect(MobEffects.WEAKNESS),
                        "the cow at 70 degrees is not slowed and weakened");
                helper.assertTrue(hot.getHealth() < hot.getMaxHealth(),
                        "the cow at 70 degrees took no damage");

                // The other cow, in ordinary air, gets no effect and no damage.
                helper.assertTrue(!calm.hasEffect(MobEffects.SLOWNESS)
                                && calm.getHealth() >= calm.getMaxHealth(),
                        "the cow in ordinary air was touched: health " + calm.getHealth()
                                + ", effects " + calm.getActiveEffects()
                                + ", last damage " + calm.getLastDamageSource()
                                + ", reading " + Environment.read(helper.getLevel(),
                                        BlockPos.containing(calm.getEyePosition())));
                helper.succeed();
            } finally {
                // The pin is lifted whether the test passes or an assertion throws.
                EnvironmentModifier.unregister(pin);
            }
        });
    }

    // --- Helpers --------------------------------------------------------------

    /**
     * Pin the read at every position inside the test's box for which the predicate
     * holds. The box is the test's own, so this captures one test's bodies and
     * no other test's.
     */
    private static EnvironmentModifier pin(GameTestHelper helper, Predicate<BlockPos> where,
            UnaryOperator<Reading> reading) {

        // The box is captured once, when the modifier is created.
        AABB bounds = helper.getBounds();
        // Outside this level, outside the box or where the predicate fails, the incoming reading
        // is returned unchanged, so other tests and the rest of the world are untouched.
        return (level, pos, r) -> level == helper.getLevel()
                && bounds.contains(Vec3.atCenterOf(pos)) && where.test(pos)
                ? reading.apply(r) : r;
    }

    private static Reading air(double altitudeM, double c) {
        // Pressure comes from altitude and the oxygen partial pressure from that pressure, both
        // stored in kPa; depth is 0 and the altitude slot gets altitudeM.
        double atm = Physics.airPressureAtm(altitudeM);
        return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), c,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), 0.0,
                altitudeM, Reading.LightZone.NONE, false, 0.0, 0.0, Reading.Trend.STEADY);
    }

    private static Reading water(double depthM, double c) {
        // Depth goes in the depth slot and its negative in the altitude slot, so 3 m down reads as
        // altitude -3.
        double atm = Physics.waterPressureAtm(1.0, depthM, false);
        return new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm), c,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), depthM, -depthM,
                Reading.LightZone.SUNLIT, false, 2.0, 0.0, Reading.Trend.STEADY);
    }

    /**
     * Air at the pocket's own pressure, keeping the altitude of the reading it replaces.
     */
    private static Reading pocket(double atm, Reading around) {
        // Fixed at 15 degrees; the altitude comes from the reading being replaced rather than from
        // the pocket.
        return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), 15.0,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), 0.0,
                around.altitudeM(), Reading.LightZone.NONE, false, 0.0, 1.0, Reading.Trend.STEADY);
    }

    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt's upper bound is exclusive, so the suffix is always four hex digits; for example
        // cold plus a3f2 gives cold a3f2 without the space, eight characters, and the name is cut
        // to 16 characters for the profile.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xffff));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);

        // A real ServerPlayer with a random UUID, so repeated or parallel tests never share a
        // player.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is kept only through the connection it takes as handler, giving
        // placeNewPlayer an in-memory channel instead of a network socket.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Survival mode, at the centre column of the box where the airPocket shaft stands.
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // Removes only if this very instance is still listed, so calling leave twice, as some
        // failure paths can, does nothing the second time.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }

    /** Looks in the text and, for a translatable component, in its arguments. */
    private static boolean mentions(Component text, String what) {
        // The rendered string is tried first, then the raw arguments of a translatable component.
        if (text.getString().contains(what)) {
            return true;
        }
        // Component arguments are compared by their string, anything else through String.valueOf.
        return text.getContents() instanceof TranslatableContents t
                && Arrays.stream(t.getArgs()).anyMatch(a -> String.valueOf(a instanceof Component c ? c.getString() : a).contains(what));
    }

    /**
     * Id of the block break speed modifier whose presence or absence the hypoxia tests check.
     */
    private static Identifier mining() {
        return Identifier.fromNamespaceAndPath("melnevex_environment", "body_mining");
    }

    /**
     * Absolute tolerance: expected 4.0 within 1e-9 accepts only 4.0 up to rounding.
     */
    private static void near(GameTestHelper helper, double expected, double actual, double within, String what) {
        helper.assertTrue(Math.abs(expected - actual) <= within,
                String.format(Locale.ROOT, "%s: expected %.4f, got %.4f", what, expected, actual));
    }

    /**
     * Every test, environment, function and structure id lives in the mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
