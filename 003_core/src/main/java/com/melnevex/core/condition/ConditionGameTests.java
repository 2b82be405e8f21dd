/*
 * Registers one game test of the condition system and gives other condition tests their test
 * players. install must run on the mod bus: it registers the deferred test function, and adds a
 * listener that registers an environment and a test instance whose key points back at that
 * function. player and leave bracket a test: a player logs in through an in-memory connection and
 * logs out before the test succeeds.
 */
package com.melnevex.core.condition;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests of the condition system itself, and the test players the other condition tests use.
 */
public final class ConditionGameTests {

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

	/** An unregistered kind the tests apply: it has no stages, modifiers or hooks of its own. */
	public static final Identifier MARKER = id("gametest_marker");

	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

	static {
		// This runs when the class loads, before install hands FUNCTIONS to the bus. The path must
		// match the one register uses for its function key.
		FUNCTIONS.register("condition_lands_and_expires", () -> ConditionGameTests::landsAndExpires);
	}

	private ConditionGameTests() {}

	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(ConditionGameTests::register);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}

	private static void register(RegisterGameTestsEvent event) {
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("conditions"), new TestEnvironmentDefinition.AllOf());
		// The test runs on the empty structure with a 60-tick budget, which leaves room for the
		// 30-tick wait in landsAndExpires.
		event.registerTest(id("condition_lands_and_expires"), new FunctionGameTestInstance(
				ResourceKey.create(Registries.TEST_FUNCTION, id("condition_lands_and_expires")),
				new TestData<>(environment, EMPTY_STRUCTURE, 60, 0, true, Rotation.NONE)));
	}

	/** A marker lands, is found, and ends by time with a recent-end entry. */
	private static void landsAndExpires(GameTestHelper helper) {
		ServerPlayer player = player(helper, "lands");
		long now = helper.getLevel().getGameTime();
		helper.assertTrue(Conditions.apply(player, Condition.of(MARKER, Polarity.BANE, Origin.unknown(player), now, 20))
				.isPresent(), "the marker did not land");
		helper.assertTrue(Conditions.has(player, MARKER), "the marker is not held");
		// 30 ticks is past the 20-tick duration given above, so the marker should have ended by
		// time when this runs.
		helper.runAfterDelay(30, () -> {
			helper.assertTrue(!Conditions.has(player, MARKER), "the marker outlived its 20 ticks");
			helper.assertTrue(ConditionData.get(player).endedAt(helper.getLevel().getGameTime()).stream()
					.anyMatch(e -> e.id().equals(MARKER) && e.reason() == EndReason.EXPIRED),
					"the marker left no recent end");
			// Logging out before succeed keeps the test player from staying in the server's player
			// list.
			leave(helper, player);
			helper.succeed();
		});
	}

	/** A fresh test player, logged in through an in-memory connection at the test's corner. */
	public static ServerPlayer player(GameTestHelper helper, String prefix) {
		ServerLevel level = helper.getLevel();
		MinecraftServer server = level.getServer();
		// The random part is always four hex digits, because the range runs from 0x1000 to 0xFFFE;
		// the prefix lands gives a name such as landsa3f0.
		String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(
				new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
		ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Wraps the connection in an in-memory Netty channel so it has a channel without any
		// socket; the channel object itself is not kept.
		new EmbeddedChannel(new ChannelHandler[] {connection});
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		player.setPos(helper.absoluteVec(new Vec3(2.5D, 1.0D, 2.5D)));
		player.setGameMode(GameType.SURVIVAL);
		return player;
	}

	/** Logs a test player out, if still in. */
	public static void leave(GameTestHelper helper, ServerPlayer player) {
		MinecraftServer server = helper.getLevel().getServer();
		// The player is removed only while the list still holds this very object for its UUID, so
		// a second call, or one after the player has left, does nothing.
		if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
			server.getPlayerList().remove(player);
		}
	}
}
