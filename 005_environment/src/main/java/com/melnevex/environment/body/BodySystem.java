package com.melnevex.environment.body;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.PlayerReadings;
import com.melnevex.environment.gametest.BodyGameTests;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Wires the body in: its attachment, its event handlers, the periodic sample, and the air pocket
 * check that lets a player breathe in water where a dry pocket is found at the eyes.
 */
public final class BodySystem {

  /** The sample interval, in game ticks. */
  public static final int SAMPLE_TICKS = 20;

  /** How long an answered air pocket is trusted before it is read again, in game ticks. */
  private static final int POCKET_TICKS = 10;

  /**
   * The attachments are registered on the mod bus by init; BODY cannot be resolved before then.
   */
  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_environment");

  /** The registered body: serialized and copied on death. */
  public static final Supplier<AttachmentType<Body>> BODY =
      ATTACHMENTS.register("body",
          () -> AttachmentType.builder(Body::new)
              .serialize(Body.MAP_CODEC)
              .copyOnDeath()
              .build());

  /**
   * The answered pockets per entity: the game time shifted left by one, with the answer in the
   * lowest bit. Weakly keyed, so entries go with their entities.
   */
  private static final Map<LivingEntity, Long> POCKETS = new WeakHashMap<>();

  private BodySystem() {}

  public static void init(IEventBus modBus) {
    ATTACHMENTS.register(modBus);
    BodyKinds.register(modBus);
    Conditions.registerProvider(new BodyProvider());
    // tick, breathe and respawned run on the game bus, not the mod bus passed in.
    NeoForge.EVENT_BUS.addListener(BodySystem::tick);
    NeoForge.EVENT_BUS.addListener(BodySystem::breathe);
    NeoForge.EVENT_BUS.addListener(BodySystem::respawned);
    NeoForge.EVENT_BUS.addListener(BodyInputs::onBreak);
    NeoForge.EVENT_BUS.addListener(BodyInputs::onBreakSpeed);
    NeoForge.EVENT_BUS.addListener(BodyInputs::onAttack);
    NeoForge.EVENT_BUS.addListener(MobTolerance::tick);
    BodyGameTests.install(modBus);
  }

  /** The mode the level's gamerule picks. */
  public static Mode mode(ServerLevel level) {
    return Mode.of(level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT));
  }

  /** Whether the body applies to this player: alive and neither in creative nor spectating. */
  public static boolean affected(ServerPlayer player) {
    return player.isAlive() && !player.isCreative() && !player.isSpectator();
  }

  public static Body body(ServerPlayer player) {
    return player.getData(BODY);
  }

  private static void tick(ServerTickEvent.Post event) {
    for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
      if (player.isRemoved()) {
        continue;
      }
      // Frost is held every tick, not only on sample ticks.
      Body held = player.getExistingDataOrNull(BODY.get());
      // The frozen ticks are only raised, never lowered, so freezing from other sources is kept.
      if (held != null && held.frostHold > 0 && player.getTicksFrozen() < held.frostHold) {
        player.setTicksFrozen(held.frostHold);
      }
      ServerLevel level = player.level();
      // Frost is still held while the tick rate is frozen or stepped, but no body is sampled.
      if (!level.tickRateManager().runsNormally()) {
        continue;
      }
      long now = level.getGameTime();
      // Staggered per player, so not every player is sampled on the same tick.
      if ((now + player.getId()) % SAMPLE_TICKS != 0) {
        continue;
      }
      // A failing body is logged and skipped, so one player's error does not stop the other
      // players from being sampled.
      try {
        sample(player, now);
      } catch (RuntimeException e) {
        MelneVexEnvironment.LOGGER.error("The body of {} failed to step", player.getName().getString(), e);
      }
    }
  }

  /**
   * One step of one body.
   *
   * @return the assessment, or null when the body does not apply to the player
   */
  public static Assessment sample(ServerPlayer player, long now) {
    // getData creates the body on first use, unlike getExistingDataOrNull in the provider.
    Body body = body(player);
    if (!affected(player)) {
      // Clearing only when something is held keeps effects from being cleared again on every
      // sample while the player stays unaffected.
      if (body.last != null || body.frostHold > 0) {
        body.last = null;
        BodyEffects.clear(player, body);
      }
      return null;
    }
    Reading reading = PlayerReadings.update(player);
    Inputs in = BodyInputs.of(player, reading, body, now);
    // The step length is one sample, passed as 1.
    Assessment a = body.step(in, mode(player.level()), 1d);
    BodyEffects.apply(player, body, a, now);
    // Every gear sees the same reading, inputs and assessment after the effects have been applied.
    for (BodyGear gear : BodyGear.all()) {
      gear.afterStep(player, reading, in, a, 1d);
    }
    return a;
  }

  /** Resets the body after a respawn, except when returning from the End. */
  private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
    // Returning from the End is not a death, so the body is kept as it was.
    if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) {
      return;
    }
    Body body = player.getExistingDataOrNull(BODY.get());
    if (body != null) {
      body.afterDeath();
    }
  }

  /** Lets an entity breathe when its eyes are in water that holds an air pocket. */
  private static void breathe(LivingBreatheEvent event) {
    // Entities that can already breathe are left alone, so no pocket is read for them.
    if (event.canBreathe()) {
      return;
    }
    LivingEntity entity = event.getEntity();
    if (!(entity.level() instanceof ServerLevel level)) {
      return;
    }
    BlockPos eyes = BlockPos.containing(entity.getEyePosition());
    if (!EnvironmentModifier.reaches(level, eyes)) {
      return;
    }
    if (!level.getFluidState(eyes).is(FluidTags.WATER)) {
      return;
    }
    if (inAirPocket(level, entity)) {
      event.setCanBreathe(true);
    }
  }

  /**
   * Whether the environment reads oxygen-bearing air at the entity's eyes, cached for
   * {@link #POCKET_TICKS} ticks.
   */
  public static boolean inAirPocket(ServerLevel level, LivingEntity entity) {
    long now = level.getGameTime();
    Long cached = POCKETS.get(entity);
    // A cached time later than now fails the first test and is read again, which covers a game
    // time that has moved backwards.
    if (cached != null && now - (cached >> 1) >= 0 && now - (cached >> 1) < POCKET_TICKS) {
      return (cached & 1) == 1;
    }
    Reading r = Environment.read(level, BlockPos.containing(entity.getEyePosition()));
    // A pocket counts only if it holds air with some oxygen; an air reading without oxygen does
    // not let the entity breathe.
    boolean air = r.medium() == Reading.Medium.AIR && r.oxygenKpa() > 0;
    // Packs the time and the answer into one long: time 100 with air stores 201.
    POCKETS.put(entity, now << 1 | (air ? 1 : 0));
    return air;
  }

  /** Drops every cached pocket, so each is read again. */
  public static void forgetPockets() {
    // Clears every pocket at once, so the next breath reads its eyes again.
    POCKETS.clear();
  }
}
