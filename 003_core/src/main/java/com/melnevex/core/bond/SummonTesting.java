/*
 * Builds fake players for game tests and summons mobs on their behalf. A caster gets a random name
 * and a connection backed by an in-memory Netty channel, then joins the server's player list so
 * the server treats it as logged in. leave takes it out again the way a logout would. summon
 * forwards to Summons.summon at the bottom center of a test-relative block and turns any refusal
 * into a test failure.
 */
package com.melnevex.core.bond;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Test scaffolding for summoned beings: fabricated {@code caster}s stand in for players.
 */
public final class SummonTesting {

	private SummonTesting() {
	}

	/// A player at {@code relative}, in the helper's dimension.
	public static ServerPlayer caster(GameTestHelper helper, String prefix, Vec3 relative) {
		MinecraftServer server = helper.getLevel().getServer();
		// nextInt(0x1000, 0xFFFF) yields 4096 to 65534, so the suffix is always four hex digits,
		// e.g. prefix "mage" gives "mage1a2b".
		String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		// The name is cut to at most 16 characters, the game's limit for profile names.
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
		ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// The embedded channel gives the connection a live channel, so packets sent to this player
		// are held in memory rather than needing a socket.
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		// The position is set after joining and is converted from test-relative to world
		// coordinates.
		player.setPos(helper.absoluteVec(relative));
		player.setGameMode(GameType.SURVIVAL);
		return player;
	}

	public static ServerPlayer caster(GameTestHelper helper, String prefix) {
		return caster(helper, prefix, new Vec3(3.5, 1.0, 3.5));
	}

	/// Remove each caster still in the player list, the way a logout does.
	public static void leave(GameTestHelper helper, ServerPlayer... players) {
		MinecraftServer server = helper.getLevel().getServer();
		// The identity check skips a caster that already left or was replaced under the same UUID.
		for (ServerPlayer p : players)
			if (server.getPlayerList().getPlayer(p.getUUID()) == p)
				server.getPlayerList().remove(p);
	}

	public static Mob summon(GameTestHelper helper, Entity caster, EntityType<?> type, BlockPos relative, Summons.Terms terms) {
		return summon(helper, caster, type, relative, terms, null);
	}

	public static Mob summon(GameTestHelper helper, Entity caster, EntityType<?> type, BlockPos relative, Summons.Terms terms, @Nullable Consumer<Mob> prepare) {
		var result = Summons.summon(caster, type, helper.getLevel(), Vec3.atBottomCenterOf(helper.absolutePos(relative)), terms, prepare);
		// helper.fail throws, so the return below is reached only on success.
		if (!result.ok())
			helper.fail("could not summon " + type + " at " + relative + ": " + result.refusal());
		return result.summon();
	}
}
