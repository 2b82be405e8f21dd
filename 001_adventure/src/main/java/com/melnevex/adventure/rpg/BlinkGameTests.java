/*
 * Runs three game tests that give a mock player the Elf race on a stone floor, fire its race
 * ability through RaceAbilities.use and check where it ended up. The static block binds each test
 * name to its function in a deferred test-function register. install must be called with the mod
 * bus so that both this register and the RegisterGameTestsEvent listener are hooked up. Each case
 * builds its blocks in structure-relative coordinates, creates the Elf with elf, and removes it
 * with leave inside a finally block, so a failed assertion still cleans up.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Elf's Blink.
 *
 * <p>Each test stands a mock Elf on an 11x11 stone floor, facing stone along +x, uses the race
 * ability and checks where the Elf came to rest.</p>
 */
public final class BlinkGameTests {

    /**
     * The structure template every test runs in, passed to TestData below.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Test name to time limit in ticks. Each key must also be registered in FUNCTIONS, because
     * register builds the function key from the same name.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "blink_stops_before_wall", 20,
            "blink_avoids_low_gap", 20,
            "blink_refused_costs_nothing", 20);

    /** Eye height of a standing player. */
    private static final double EYE = 1.62;

    static {
        FUNCTIONS.register("blink_stops_before_wall", () -> BlinkGameTests::stopsBeforeWall);
        FUNCTIONS.register("blink_avoids_low_gap", () -> BlinkGameTests::avoidsLowGap);
        FUNCTIONS.register("blink_refused_costs_nothing", () -> BlinkGameTests::refusedCostsNothing);
    }

    /** Registers the test functions and hooks the tests into game test registration. */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(BlinkGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment shared by all three tests, an AllOf with no members, so it adds no
        // conditions of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("blink"),
                new TestEnvironmentDefinition.AllOf());
        // TestData takes the shared environment, the pen, the tick limit, zero setup ticks, the
        // required flag and no rotation.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true,
                                Rotation.NONE))));
    }

    // --- The cases ---------------------------------------------------------------------------

    private static void stopsBeforeWall(GameTestHelper helper) {
        floor(helper);
        // A wall at x=7, three blocks high (y 1..3) across the full width, so the Elf can neither
        // pass it nor step over it.
        for (int y = 1; y <= 3; y++) {
            for (int z = 0; z <= 10; z++) helper.setBlock(7, y, z, Blocks.STONE);
        }

        // y=1 is the top of the floor. The look target's y of 2.62 is that plus a standing eye
        // height of 1.62, so the gaze runs level along +x.
        Vec3 start = new Vec3(2.5, 1, 5.5);
        ServerPlayer player = elf(helper, start, new Vec3(10.5, 2.62, 5.5));
        try {
            RaceAbilities.use(player);
            Vec3 at = helper.relativeVec(player.position());
            AABB box = player.getBoundingBox();
            double wall = helper.absoluteVec(new Vec3(7, 0, 0)).x;

            // At least 3 blocks of travel, so from x 2.5 the Elf must reach 5.5 or more.
            helper.assertTrue(at.x - start.x >= 3,
                    "the Elf did not blink toward the wall: at " + text(at));
            // wall is the absolute x of the wall's near face; the 1e-6 allows for floating-point
            // error when the box ends flush against it.
            helper.assertTrue(box.maxX <= wall + 1e-6,
                    "the Elf landed in the wall: box reaches x "
                            + text(box.maxX - wall) + " into it");
            helper.assertTrue(helper.getLevel().noCollision(player, box),
                    "the Elf's box collides where it landed, at " + text(at));
            helper.assertTrue(Math.abs(at.y - start.y) < 1e-6,
                    "the Elf left the floor: at " + text(at));
            // A Blink that went through must push abilityReadyAt past the current game time.
            helper.assertTrue(RpgData.rpg(player).abilityReadyAt() > helper.getLevel().getGameTime(),
                    "the Blink went through but is not on cooldown");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    private static void avoidsLowGap(GameTestHelper helper) {
        floor(helper);
        // Stone at y=2..3 over x=6..9 leaves a one-high tunnel starting at x=6, closed by a wall at x=10.
        for (int z = 0; z <= 10; z++) {
            // Stone at y 2 and 3 leaves only y=1 open, a gap one block high that is too low for a
            // standing player.
            for (int x = 6; x <= 9; x++) { helper.setBlock(x, 2, z, Blocks.STONE); helper.setBlock(x, 3, z, Blocks.STONE); }
            for (int y = 1; y <= 3; y++) helper.setBlock(10, y, z, Blocks.STONE);
        }
        Vec3 start = new Vec3(1.5, 1, 5.5);
        // The look target at y 1.3 lies below the eye at 2.62, so the Blink is aimed down toward
        // the tunnel mouth.
        ServerPlayer player = elf(helper, start, new Vec3(10, 1.3, 5.5));
        try {
            RaceAbilities.use(player);
            Vec3 at = helper.relativeVec(player.position());
            AABB box = player.getBoundingBox();
            double mouth = helper.absoluteVec(new Vec3(6, 0, 0)).x;

            helper.assertTrue(at.x - start.x >= 3,
                    "the Elf's Blink did not move toward the tunnel: at " + text(at));
            // Passing needs the whole box to stay short of x=6: the Elf must stop before the mouth
            // instead of squeezing into the gap.
            helper.assertTrue(box.maxX <= mouth + 1e-6,
                    "the Elf's Blink landed in the one-high tunnel: at " + text(at));
            helper.assertTrue(helper.getLevel().noCollision(player, box),
                    "the Elf's Blink landed inside blocks, at " + text(at));
            helper.assertTrue(Math.abs(at.y - 1) < 1e-6,
                    "the Elf's Blink did not land standing on the floor: at " + text(at));
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * A refused Blink is not used.
     *
     * <p>The Blink posts a teleport event; when a listener cancels it, the Elf stays where it was
     * and no cooldown starts.</p>
     */
    private static void refusedCostsNothing(GameTestHelper helper) {
        floor(helper);
        for (int y = 1; y <= 3; y++) {
            for (int z = 0; z <= 10; z++) helper.setBlock(9, y, z, Blocks.STONE);
        }

        Vec3 start = new Vec3(2.5, 1, 5.5);
        ServerPlayer player = elf(helper, start, new Vec3(10.5, 2.62, 5.5));

        List<EntityTeleportEvent> seen = new ArrayList<>();
        // The listener sits on the global bus, so it ignores events for other entities and records
        // and cancels only this Elf's teleports.
        Consumer<EntityTeleportEvent> claim = event -> {
            if (event.getEntity() != player) return;
            seen.add(event);
            event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EntityTeleportEvent.class, claim);
        try {
            Vec3 from = player.position();
            long ready = RpgData.rpg(player).abilityReadyAt();
            RaceAbilities.use(player);

            // Exactly one event must arrive, and it must be a SafeBlink.BlinkEvent whose source is
            // ABILITY.
            helper.assertTrue(seen.size() == 1 && seen.getFirst() instanceof SafeBlink.BlinkEvent blink
                            && blink.getSource() == SafeBlink.Source.ABILITY,
                    "the Elf's Blink posted no teleport event: " + seen);
            // Exact equality is intended: a cancelled Blink must not move the Elf at all.
            helper.assertTrue(player.position().equals(from),
                    "a refused Blink moved the Elf to " + text(helper.relativeVec(player.position())));
            helper.assertTrue(RpgData.rpg(player).abilityReadyAt() == ready,
                    "a refused Blink started the cooldown");
        } finally {
            // Unregistered in finally so the cancelling listener does not outlive the test on the
            // global bus.
            NeoForge.EVENT_BUS.unregister(claim);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Plumbing ----------------------------------------------------------------------------

    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) helper.setBlock(x, 0, z, Blocks.STONE);
        }
    }

    /** A mock Elf standing at {@code feet} and looking at {@code look}. */
    private static ServerPlayer elf(GameTestHelper helper, Vec3 feet, Vec3 look) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The race lives in the RPG data attachment; withRace builds the updated value, which is
        // then set back onto the player.
        player.setData(RpgData.RPG, RpgData.rpg(player).withRace(Race.ELF));
        place(helper, player, feet, look);
        return player;
    }

    private static void place(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
        // absoluteVec turns structure-relative feet into world coordinates. The teleport gives
        // zero velocity, yaw and pitch 0, and no post-teleport action.
        player.teleport(new TeleportTransition(
                helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        // Turns yaw and pitch so the eyes face the target, which sets the direction the Blink
        // takes.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
    }

    /** Remove the mock from the player list. */
    private static void leave(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static String text(Vec3 v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static String text(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /**
     * Environment, test and function ids all share this namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private BlinkGameTests() {}
}
