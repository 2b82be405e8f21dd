package com.melnevex.core.nerve;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.resist.ResistKind;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for Nerve. Each test spawns its own fake players and removes them through leave,
 * because players stay in the server's player list after the test ends.
 */
final class NerveGameTests {

    private static final Identifier ROOM = NerveKinds.id("nerve_room");

    // Each game test with its own timeout in ticks.
    private static final Map<String, Integer> TESTS = Map.of(
            "nerve_darkness_drains", 400,
            "nerve_campfire_restores", 200,
            "nerve_attack_resisted", 40,
            "nerve_break_recovers", 400,
            "nerve_sync_owner_only", 40,
            "nerve_pvp_off", 40);

    // Tests that run with the rule switched off:
    private static final Map<String, Integer> OFF_TESTS = Map.of(
            "nerve_rule_off", 200);

    /**
     * Keys must match the names in TESTS and OFF_TESTS, because a test looks up its function by
     * the same id. A name missing here has no function to run.
     */
    private static final Map<String, Supplier<Consumer<GameTestHelper>>> FUNCTIONS = Map.of(
            "nerve_darkness_drains", () -> NerveGameTests::darknessDrains,
            "nerve_campfire_restores", () -> NerveGameTests::campfireRestores,
            "nerve_attack_resisted", () -> NerveGameTests::attackResisted,
            "nerve_break_recovers", () -> NerveGameTests::breakRecovers,
            "nerve_sync_owner_only", () -> NerveGameTests::syncOwnerOnly,
            "nerve_pvp_off", () -> NerveGameTests::pvpOff,
            "nerve_rule_off", () -> NerveGameTests::ruleOff);

    private NerveGameTests() {}

    static void registerFunctions(RegisterEvent event) {
        // The suppliers are called only at registration, so each test gets its method reference
        // when the function registry fills.
        event.register(Registries.TEST_FUNCTION, helper ->
                FUNCTIONS.forEach((name, fn) -> helper.register(NerveKinds.id(name), fn.get())));
    }

    static void register(RegisterGameTestsEvent event) {
        // The two environments differ only in MIND_STRAIN. Tests that rely on the rule being on or
        // off get that state from here, not from the world's default.
        Holder<TestEnvironmentDefinition<?>> on = event.registerEnvironment(
                NerveKinds.id("nerve_on"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(CoreNerve.MIND_STRAIN, true)
                        .build()));

        Holder<TestEnvironmentDefinition<?>> off = event.registerEnvironment(
                NerveKinds.id("nerve_off"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(CoreNerve.MIND_STRAIN, false)
                        .build()));

        // TESTS run with the rule on and OFF_TESTS with it off. A name placed in both maps would
        // be registered twice under the same id.
        TESTS.forEach((name, ticks) -> test(event, on, name, ticks));
        OFF_TESTS.forEach((name, ticks) -> test(event, off, name, ticks));
    }

    private static void test(RegisterGameTestsEvent event,
                             Holder<TestEnvironmentDefinition<?>> environment,
                             String name, int ticks) {
        // The test id and the function key share one id, which is how the instance finds its
        // function. The 0 and true are passed straight to TestData.
        event.registerTest(NerveKinds.id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, NerveKinds.id(name)),
                new TestData(environment, ROOM, ticks, 0, true, Rotation.NONE)));
    }

    // === behaviour ===============================================================

    /**
     * A real `ServerPlayer` inside a sealed stone box. Once the box has read dark for
     * two Nerve ticks running, the dark window is forced past the grace and Nerve must
     * drain gently from 50. A removed or stalled player is reported as such, never as
     * a missing drain.
     */
    private static void darknessDrains(GameTestHelper helper) {
        // The box is built before the player joins, so the first light reading is already taken
        // inside it.
        stoneBox(helper);
        ServerPlayer player = player(helper, "dark");
        // Long.MIN_VALUE means not forced yet. The one-element arrays let the tick lambda keep
        // state between ticks.
        long[] forced = {Long.MIN_VALUE};
        long[] seenTick = {-1L};
        int[] darkTicks = {0};
        // Each problem is noted when it is seen, so the final check can report it.
        String[] removed = {null}; // someone removed the player, and why
        String[] stalled = {null}; // the player stopped being ticked
        String[] bright = {"never"}; // the last time the box read bright
        boolean[] cleanedUp = {false}; // we removed the player ourselves

        // Forces the dark window only after the box has read dark for two Nerve ticks
        // running, and keeps it forced from then on.
        helper.onEachTick(() -> {
            long now = helper.getLevel().getGameTime();
            // cleanedUp separates our own removal in runBeforeTestEnd from a removal by anything
            // else, so only the second is reported as a failure.
            if (removed[0] == null && player.isRemoved() && !cleanedUp[0]) {
                removed[0] = "the test player was removed by something else ("
                        + player.getRemovalReason() + "); " + status(helper, player);
            }
            // Nothing more to watch once the player is gone.
            if (removed[0] != null || cleanedUp[0]) {
                return;
            }

            NerveState s = NerveSystem.state(player);
            // This reacts once per Nerve tick, not once per game tick: a new tickedAt marks a new
            // Nerve tick, and a negative one means the player has never been ticked.
            if (s.tickedAt != seenTick[0] && s.tickedAt >= 0L) {
                seenTick[0] = s.tickedAt;
                int light = NerveSources.light(player);
                // Light above 3 resets the count, so two dark readings must come in a row.
                if (light > 3) {
                    darkTicks[0] = 0;
                    bright[0] = "light " + light + " at game time " + now;
                } else if (++darkTicks[0] >= 2 && forced[0] == Long.MIN_VALUE) {
                    // -1201 puts the dark window far enough in the past to be beyond any grace.
                    // Nerve is reset to 50 at the same moment, so the drain is measured from a
                    // known value.
                    forced[0] = -1201L;
                    s.darkSince = forced[0];
                    Nerve.set(player, 50.0F);
                }
            }
            // While the box still reads bright, park the tick for a millisecond.
            if (forced[0] == Long.MIN_VALUE && NerveSources.light(player) > 3) {
                // This slows game ticks while the box still reads bright, which gives the light
                // time to settle before the timeout runs out.
                LockSupport.parkNanos(1_000_000L);
            }
            // Once forced, darkSince is written back on every tick, so a Nerve tick that resets it
            // cannot reopen the grace.
            if (forced[0] != Long.MIN_VALUE && s.darkSince != forced[0]) {
                s.darkSince = forced[0];
            }

            // Only a player still present is checked for a stall.
            if (stalled[0] == null && s.tickedAt >= 0L && now - s.tickedAt > 40L) {
                stalled[0] = "the test player stopped being ticked; " + status(helper, player);
            }
        });

        helper.runBeforeTestEnd(() -> {
            cleanedUp[0] = true;
            leave(helper, player);
        });

        helper.succeedWhen(() -> {
            // Removal and stall are checked first, so their cause is reported instead of a drain
            // assertion that fails as a side effect.
            if (removed[0] != null) {
                throw helper.assertionException(Component.literal(removed[0]));
            }
            if (stalled[0] != null) {
                throw helper.assertionException(Component.literal(stalled[0]));
            }
            if (forced[0] == Long.MIN_VALUE) {
                throw helper.assertionException(Component.literal(
                        "the stone box never read dark two Nerve ticks running (last bright: "
                                + bright[0] + "); " + status(helper, player)));
            }
            NerveState s = NerveSystem.state(player);
            float now = Nerve.get(player);
            boolean draining = s.sources().stream()
                    .anyMatch(src -> src.id().equals(NerveSources.DARKNESS)
                            && src.perMinute() < 0.0F);
            String why = "light " + NerveSources.light(player)
                    + " (last bright: " + bright[0] + ")"
                    + ", dark since " + s.darkSince
                    + ", Nerve " + now + ", sources " + s.sources()
                    + "; " + status(helper, player);
            helper.assertTrue(draining && s.rate() < 0.0F,
                    "no darkness drain after the grace: " + why);
            // The bounds (48, 50) require that some drain happened but not a steep one. A sudden
            // large loss fails here as well as no loss at all.
            helper.assertTrue(now < 50.0F && now > 48.0F,
                    "darkness did not drain Nerve gently from 50: " + why);
            MelneVexCore.LOGGER.info("nerve_darkness_drains: drained from {} (last bright: {})",
                    now, bright[0]);
            leave(helper, player);
        });
    }

    /** Where the player is and whether it is still ticked, for failure messages. */
    private static String status(GameTestHelper helper, ServerPlayer player) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        long ticked = NerveSystem.state(player).tickedAt;
        return "now " + now
                + ", last Nerve tick " + (ticked < 0L ? "never" : (now - ticked) + " ticks ago")
                + ", removed " + (player.isRemoved() ? player.getRemovalReason() : "no")
                + cleanedUpNote(player, level)
                + ", in level " + (player.level() == level
                ? "the test level" : player.level().dimension().identifier())
                + ", listed " + level.players().contains(player)
                + ", at " + player.blockPosition()
                + " entity-ticking " + level.isPositionEntityTicking(player.blockPosition())
                + ", " + player.gameMode()
                + ", health " + player.getHealth();
    }

    private static String cleanedUpNote(ServerPlayer player, ServerLevel level) {
        // Compares by identity, so a new player with the same UUID still counts as not listed.
        return level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                ? "" : " (not in the player list)";
    }

    /**
     * Beside a lit campfire, Nerve climbs.
     */
    private static void campfireRestores(GameTestHelper helper) {
        helper.setBlock(5, 1, 3, Blocks.CAMPFIRE);
        ServerPlayer player = player(helper, "fire");
        Nerve.set(player, 50.0F);

        // 60 ticks is long enough for several Nerve ticks to see the campfire before the check.
        helper.runAfterDelay(60L, () -> {
            NerveState s = NerveSystem.state(player);
            float now = Nerve.get(player);
            boolean fire = s.sources().stream()
                    .anyMatch(src -> src.id().equals(NerveSources.CAMPFIRE)
                            && src.perMinute() > 0.0F);
            // The player leaves before the assertions, because a failed assertTrue throws and
            // would skip any later cleanup.
            leave(helper, player);
            helper.assertTrue(fire, "no campfire restore beside a lit campfire: " + s.sources());
            helper.assertTrue(now > 50.0F, "the campfire did not raise Nerve from 50: " + now);
            helper.succeed();
        });
    }

    /**
     * Mind resistance softens an attack and the log shows how much was resisted.
     * A price is never resisted.
     */
    private static void attackResisted(GameTestHelper helper) {
        ServerPlayer player = player(helper, "mind");
        try {
            AttributeInstance mind = player.getAttribute(ResistKind.MIND.attribute());
            helper.assertTrue(mind != null, "players have no Mind resistance");
            mind.setBaseValue(40.0D);

            Nerve.set(player, 80.0F);
            Identifier what = NerveKinds.id("gametest_unnerve");
            float lost = Nerve.attack(player, 10.0F, what,
                    Component.literal("Unnerved"), Origin.unknown(player));

            // The change is found by its id in recent(). null means the attack was never logged.
            NerveChange logged = NerveSystem.state(player).recent().stream()
                    .filter(c -> c.id().equals(what))
                    .findFirst().orElse(null);
            // Worked example: Mind 40 takes 40% off 10, so the loss is 6, attack returns -6, and
            // Nerve goes from 80 to 74.
            helper.assertTrue(Math.abs(lost + 6.0F) < 0.01F,
                    "Mind 40 should take 40% off a loss of 10, took " + -lost);
            helper.assertTrue(Math.abs(Nerve.get(player) - 74.0F) < 0.01F,
                    "Nerve is not 74: " + Nerve.get(player));
            helper.assertTrue(logged != null && logged.resisted() == 40,
                    "the log does not show the resisted attack: " + logged);

            // A price of 10 at 74 must land in full and give 64, because resistance does not apply
            // to prices.
            Nerve.pay(player, 10.0F, what, Component.literal("A price"), Origin.unknown(player));
            helper.assertTrue(Math.abs(Nerve.get(player) - 64.0F) < 0.01F,
                    "a price was resisted: " + Nerve.get(player));
            helper.succeed();
        } finally {
            leave(helper, player);
        }
    }

    /**
     * Reaching zero overwhelms the player and applies the slow; afterwards Nerve is
     * refilled to thirty and Found Footing halves the next loss and keeps Nerve from
     * breaking again.
     */
    private static void breakRecovers(GameTestHelper helper) {
        ServerPlayer player = player(helper, "broke");
        Nerve.set(player, 0.0F);
        boolean overwhelmed = Nerve.overwhelmed(player);
        boolean slowed = player.getAttribute(Attributes.MOVEMENT_SPEED)
                .getModifier(NerveKinds.OVERWHELMED) != null;
        // Overwhelm and the speed modifier must both come from Nerve.set reaching 0, with no tick
        // in between. If they don't, the test stops here and leaves right away.
        if (!overwhelmed || !slowed || Nerve.band(player) != NerveBand.OVERWHELMED) {
            leave(helper, player);
            helper.fail("Nerve at 0 did not overwhelm (overwhelmed " + overwhelmed
                    + ", slowed " + slowed + ")");
            return;
        }

        // 190 ticks is a little more than the 8 seconds (160 ticks) of the episode, which leaves a
        // margin for it to end.
        helper.runAfterDelay(190L, () -> {
            try {
                helper.assertTrue(!Nerve.overwhelmed(player),
                        "still Overwhelmed after its 8 seconds");
                helper.assertTrue(Nerve.footing(player), "no Found Footing after the episode");
                // 29 rather than 30 allows for a small change between the refill and the check.
                helper.assertTrue(Nerve.get(player) >= 29.0F,
                        "Nerve did not refill to 30: " + Nerve.get(player));
                helper.assertTrue(player.getAttribute(Attributes.MOVEMENT_SPEED)
                                .getModifier(NerveKinds.OVERWHELMED) == null,
                        "still slowed");

                // The footing halves the next loss.
                float before = Nerve.get(player);
                float lost = Nerve.attack(player, 10.0F, NerveKinds.id("gametest_unnerve"),
                        Component.literal("Unnerved"), Origin.unknown(player));
                // Found Footing halves a loss of 10 to 5, so attack returns -5.
                helper.assertTrue(Math.abs(lost + 5.0F) < 0.01F,
                        "Found Footing did not halve a loss of 10: " + -lost
                                + " from " + before);

                // A huge hit must still not break Nerve.
                Nerve.attack(player, 500.0F, NerveKinds.id("gametest_unnerve"),
                        Component.literal("Unnerved"), Origin.unknown(player));
                // Even a loss of 500 must leave Nerve at about 1 or more, with no new overwhelm.
                helper.assertTrue(Nerve.get(player) >= 0.999F && !Nerve.overwhelmed(player),
                        "Found Footing let Nerve break again: " + Nerve.get(player));
                helper.succeed();
            } finally {
                leave(helper, player);
            }
        });
    }

    /**
     * The Nerve sync goes to the player it describes and to no one else, asked through
     * the predicate `NerveSync` registers and by writing the real packet. A player
     * without a connection is simply not sent to, and its Nerve still changes.
     */
    private static void syncOwnerOnly(GameTestHelper helper) {
        ServerPlayer owner = player(helper, "owner");
        ServerPlayer other = player(helper, "watcher");
        try {
            Nerve.set(owner, 60.0F);
            NerveState state = NerveSystem.state(owner);

            helper.assertTrue(NerveSync.SYNC.sendToPlayer(owner, owner),
                    "the owner would not receive their Nerve");
            helper.assertTrue(!NerveSync.SYNC.sendToPlayer(owner, other),
                    "another player would receive the owner's Nerve");

            // An initial sync written for a watcher must be empty, while a change written for the
            // owner must contain bytes.
            helper.assertTrue(written(helper, state, true) == 0,
                    "the initial sync to a watcher carries Nerve");
            helper.assertTrue(written(helper, state, false) > 0,
                    "a change is not written for the owner");

            // A player without a connection is not sent to, and that is no error.
            ServerPlayer loose = new ServerPlayer(helper.getLevel().getServer(),
                    helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "loose"),
                    ClientInformation.createDefault());
            // A ServerPlayer built without placeNewPlayer has no connection. This checks that the
            // later calls really run without one.
            helper.assertTrue(loose.connection == null, "the loose player has a connection");
            helper.assertTrue(!NerveSync.SYNC.sendToPlayer(loose, loose),
                    "a player without a connection would be sent Nerve");
            // The mutation and its resync, with no one to hear them.
            Nerve.set(loose, 40.0F);
            NerveSystem.resync(loose);
            helper.assertTrue(Math.abs(Nerve.get(loose) - 40.0F) < 0.001F,
                    "Nerve did not change on a player without a connection");
            helper.succeed();
        } finally {
            leave(helper, owner, other);
        }
    }

    /**
     * With `mind_pvp` off, a player's attack on another player's Nerve does nothing,
     * whether direct or by a spell. An attack from no player still lands.
     */
    private static void pvpOff(GameTestHelper helper) {
        ServerPlayer target = player(helper, "target");
        ServerPlayer caster = player(helper, "caster");
        try {
            // Nothing in this test sets mind_pvp, so it checks that the rule is off by default.
            helper.assertTrue(!helper.getLevel().getGameRules().get(CoreNerve.MIND_PVP),
                    "mind_pvp is on by default");

            Nerve.set(target, 60.0F);
            Identifier unnerve = NerveKinds.id("gametest_unnerve");

            // A direct attack and a spell from the same caster.
            float direct = Nerve.attack(target, 10.0F, unnerve, Origin.of(caster, target));
            float spell = Nerve.attack(target, 10.0F, unnerve,
                    Origin.spell(unnerve, Component.literal("Unnerve"), caster, target));
            helper.assertTrue(direct == 0.0F && spell == 0.0F,
                    "a player's attack landed with mind_pvp off: " + direct + ", " + spell);
            helper.assertTrue(Math.abs(Nerve.get(target) - 60.0F) < 0.001F,
                    "Nerve moved: " + Nerve.get(target));

            // An attack with no player behind it still lands.
            float unknown = Nerve.attack(target, 10.0F, unnerve, Origin.unknown(target));
            // An origin with no player lands in full: -10, from 60 down to 50.
            helper.assertTrue(Math.abs(unknown + 10.0F) < 0.001F,
                    "an attack from no player did not land: " + unknown);
            helper.succeed();
        } finally {
            leave(helper, target, caster);
        }
    }

    /**
     * The rule gates everything: with it off, darkness does nothing and Nerve stays
     * full and unmoved.
     */
    private static void ruleOff(GameTestHelper helper) {
        stoneBox(helper);
        ServerPlayer player = player(helper, "off");
        // Backdate the dark window past the grace.
        helper.runAfterDelay(25L, () ->
                NerveSystem.state(player).darkSince = helper.getLevel().getGameTime() - 1200L);

        helper.runAfterDelay(70L, () -> {
            try {
                NerveState s = NerveSystem.state(player);
                float lost = Nerve.attack(player, 20.0F, NerveKinds.id("gametest_unnerve"),
                        Component.literal("Unnerved"), Origin.unknown(player));
                helper.assertTrue(!s.enabled() && !Nerve.enabled(player),
                        "the state says Nerve is on");
                helper.assertTrue(s.sources().isEmpty() && s.rate() == 0.0F,
                        "something still moves Nerve: " + s.sources());
                helper.assertTrue(lost == 0.0F && Nerve.get(player) == Nerve.max(player),
                        "Nerve moved with the rule off: " + Nerve.get(player));
                // With the rule off, even a price far above full Nerve can be paid.
                helper.assertTrue(Nerve.canPay(player, 500.0F),
                        "a price could not be paid with Nerve off");
                helper.succeed();
            } finally {
                leave(helper, player);
            }
        });
    }

    // === helpers =================================================================

    /** A sealed 3x4x3 stone box around a two-block-high space at (3, 1, 3). */
    private static void stoneBox(GameTestHelper helper) {
        for (int x = 2; x <= 4; x++) {
            for (int z = 2; z <= 4; z++) {
                for (int y = 0; y <= 3; y++) {
                    // Only (3,1,3) and (3,2,3) stay air, the two blocks a standing player fills.
                    // Every other block in the 3x4x3 volume is stone, floor and roof included.
                    boolean inside = x == 3 && z == 3 && (y == 1 || y == 2);
                    if (!inside) {
                        helper.setBlock(x, y, z, Blocks.STONE);
                    }
                }
            }
        }
    }

    /**
     * The number of bytes the Nerve sync writes for the state, either as an initial
     * sync or as a change.
     */
    private static int written(GameTestHelper helper, NerveState state, boolean initial) {
        // An unpooled heap buffer, released in finally, so each measurement starts empty at writer
        // index 0.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess(),
                ConnectionType.NEOFORGE);
        try {
            NerveSync.SYNC.write(buf, state, initial);
            return buf.writerIndex();
        } finally {
            buf.release();
        }
    }

    /**
     * A fake player with an embedded connection, placed through the player list and
     * moved into the test's box in survival mode.
     */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // A random suffix keeps the name apart from players left by other tests.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // An EmbeddedChannel attaches the connection to a channel, so packets sent to the player
        // have somewhere to go.
        new EmbeddedChannel(new ChannelHandler[]{connection}); // a channel, so packets go somewhere
        // Join the player the way a real connection does.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Placed at the middle of the air block (3,1,3), on top of the floor, so in stoneBox tests
        // the player stands inside the sealed space.
        player.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // Only if still listed: something else may already have removed the player.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
        }
    }
}
