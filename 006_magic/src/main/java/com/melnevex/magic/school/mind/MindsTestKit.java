package com.melnevex.magic.school.mind;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Helpers for Mind's game tests: registering test functions and tests, scheduling
 * work, fake players and casters, and a few small utilities.
 *
 * <p>Every test body and scheduled task runs with the caster progress swapped to
 * {@code NONE} and restored afterwards.</p>
 */
public final class MindsTestKit {

  /** The structure every Mind test runs in. */
  public static final Identifier PEN =
      Identifier.fromNamespaceAndPath("melnevex_magic", "pen");

  /**
   * ticks becomes the test's timeout in TestData, and pvp picks the environment the test is
   * registered in by tests.
   */
  public record Case(Consumer<GameTestHelper> body, int ticks, boolean pvp) {}

  /**
   * Hand the registry its test functions. Each one runs with the caster progress
   * cleared and restores the previous value afterwards.
   */
  public static void functions(DeferredRegister<Consumer<GameTestHelper>> functions,
                                Map<String, Case> cases) {
    // Each function is registered under the map key, so tests must be called with the same map for
    // the ids to line up.
    cases.forEach((name, test) -> functions.register(name, () -> helper -> {
      // swap hands back the value it replaced, which is kept to be put back.
      CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
      try {
        test.body().accept(helper);
      } finally {
        // In finally so a failing assertion, which throws, still restores the caster progress.
        CasterProgress.swap(before);
      }
    }));
  }

  /** Register each test in a plain environment, or with pvp game rules on for tests marked pvp. */
  public static void tests(RegisterGameTestsEvent event, String prefix, Map<String, Case> cases) {
    // One plain and one pvp environment per call, named after the prefix and the prefix plus
    // "_pvp".
    Holder<TestEnvironmentDefinition<?>> plain =
        event.registerEnvironment(id(prefix), new TestEnvironmentDefinition.AllOf());
    // Both game rules are set because Mind has its own pvp rule alongside the vanilla one.
    Holder<TestEnvironmentDefinition<?>> pvp = event.registerEnvironment(id(prefix + "_pvp"),
        new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
            .set(CoreNerve.MIND_PVP, true)
            .set(GameRules.PVP, true)
            .build()));
    // The test id and its function key share the name, so the test runs the function registered
    // for it.
    cases.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
        new TestData(test.pvp() ? pvp : plain, PEN, test.ticks(), 0, true, Rotation.NONE))));
  }

  /** Run {@code body} after {@code ticks}, wrapped by {@link #open}. */
  public static void later(GameTestHelper helper, long ticks, Runnable body) {
    // Wrapped so delayed work also runs with the caster progress cleared, not just the test body.
    helper.runAfterDelay(ticks, MindsTestKit.open(body));
  }

  /** Wrap a runnable so it runs with the caster progress cleared, restoring it afterwards. */
  public static Runnable open(Runnable body) {
    return () -> {
      CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
      try {
        body.run();
      } finally {
        CasterProgress.swap(before);
      }
    };
  }

  /**
   * Remove Adventure's mob attachment from an entity, if that attachment type is
   * registered. It is looked up by id so this kit does not depend on Adventure.
   */
  public static <E extends Entity> E plain(E mob) {
    AttachmentType<?> type =
        NeoForgeRegistries.ATTACHMENT_TYPES.getValue(
            Identifier.fromNamespaceAndPath("melnevex_adventure", "mob"));
    if (type != null && mob.hasData(type)) {
      mob.removeData(type);
    }
    return mob;
  }

  /** Lay a stone floor from (0, 0, 0) to (10, 0, 10). */
  public static void floor(GameTestHelper helper) {
    for (int x = 0; x <= 10; x++) {
      for (int z = 0; z <= 10; z++) {
        helper.setBlock(x, 0, z, Blocks.STONE);
      }
    }
  }

  /**
   * Place a fake player -- connection, join, survival, feet at {@code feet}. The name is
   * the prefix plus a random hex suffix, cut to 16 characters.
   */
  public static ServerPlayer player(GameTestHelper helper, String prefix, Vec3 feet) {
    MinecraftServer server = helper.getLevel().getServer();
    // The suffix is 0x1000 to 0xFFFE, always four hex digits, so a prefix of up to 12 characters
    // keeps the whole suffix within 16.
    String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
    CommonListenerCookie cookie = CommonListenerCookie.createInitial(
        new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
    ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
    Connection connection = new Connection(PacketFlow.SERVERBOUND);
    // The embedded channel gives the connection a channel before placeNewPlayer uses it.
    new EmbeddedChannel(connection);
    server.getPlayerList().placeNewPlayer(connection, player, cookie);
    player.setGameMode(GameType.SURVIVAL);
    // Marks the client as loaded so the server treats the fake player as fully in the game.
    player.connection.markClientLoaded();
    // Positioned after joining, with feet given relative to the test and made absolute.
    player.setPos(helper.absoluteVec(feet));
    Tuft.fill(player);
    return player;
  }

  /** A mock caster standing at {@code feet}, looking at {@code look}. */
  public static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
    ServerPlayer player = helper.makeMockServerPlayerInLevel();
    Tuft.fill(player);
    stand(helper, player, feet, look);
    return player;
  }

  /** Teleport a player to {@code feet} and turn her eyes towards {@code look}. */
  public static void stand(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
    // Zero velocity and zero rotation; the facing is set just below by lookAt.
    player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO,
        0f, 0f, TeleportTransition.DO_NOTHING));
    player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
  }

  /** Give a player every mark and the points threshold for 9 in every school. */
  public static void master(ServerPlayer player) {
    Grimoire book = Grimoire.of(player);
    GrimoireState state = GrimoireState.EMPTY;
    // Every school gets every mark, then points at the threshold for 9.
    for (School s : School.SCHOOLS) {
      for (Mark m : Mark.values()) {
        state = state.withMark(s, m);
      }
      state = state.withPoints(s, SoftLimit.threshold(9));
    }
    book.set(state);
  }

  /** The spell of a published example, so tests never keep their own copy. */
  public static Spell example(String id) {
    SpellExamples.Example e = SpellExamples.byId(id);
    if (e == null) {
      throw new IllegalStateException("No example " + id);
    }
    return e.spell();
  }

  /** Take down fake players that are still in the player list. */
  public static void leave(GameTestHelper helper, ServerPlayer... players) {
    MinecraftServer server = helper.getLevel().getServer();
    for (ServerPlayer p : players) {
      // Compared by identity, so only that exact player object is removed; one already gone, or
      // another with the same UUID, is left alone.
      if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
        server.getPlayerList().remove(p);
      }
    }
  }

  public static String text(Vec3 v) {
    // Locale.ROOT keeps the decimal point a dot whatever the system locale is.
    return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
  }

  public static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("melnevex_magic", path);
  }

  private MindsTestKit() {}
}
