package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The server side of {@link FirstsLedger}: when a first is reached it is banked, a notice goes
 * to the maker (or is kept until they log in with the channel), the machine is stamped, and the
 * moment may be broadcast.
 *
 * <p>Subscribers to {@link #listen} are told about each reached moment.
 */
public final class TierFirsts {

  /**
   * Broadcast each reached first and showpiece. Off is silence only: the notice still banks
   * and the machine still stamps. Listen to {@link #listen} for the moment itself.
   */
  public static final GameRule<Boolean> ANNOUNCE = new GameRule<>(
      GameRuleCategory.CHAT,
      GameRuleType.BOOL,
      BoolArgumentType.bool(),
      GameRuleTypeVisitor::visitBoolean,
      Codec.BOOL,
      value -> value ? 1 : 0,
      true,
      FeatureFlagSet.of());

  /** Watch-list polling rate: ~4 times a second against a list capped at 1024 entries. */
  public static final int CHECK_TICKS = 5;

  private TierFirsts() {}

  static void install(IEventBus modBus) {
    modBus.addListener(TierFirsts::registerPayloads);
    NeoForge.EVENT_BUS.addListener(TierFirsts::serverTick);
    NeoForge.EVENT_BUS.addListener(TierFirsts::onLogin);
    // A first stamped onto a machine rides that machine's dropped item when it breaks.
    NeoForge.EVENT_BUS.addListener(TierFirsts::onDrops);
  }

  private static void registerPayloads(RegisterPayloadHandlersEvent event) {
    event.registrar("1").playToClient(TierFirstsPayload.TYPE, TierFirstsPayload.STREAM_CODEC);
  }

  /** Note from a reached first or showpiece: carries the {@link #announcement} text when one was broadcast. */
  public record Reached(FirstsLedger.Moment moment, @Nullable Component announcement, boolean stamped) {}

  // Subscribers that observe the first/showpiece cascade.
  private static final java.util.List<java.util.function.Consumer<Reached>> LISTENERS =
      new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Observe each reached first/showpiece; the returned Runnable unregisters the listener. */
  public static Runnable listen(java.util.function.Consumer<Reached> listener) {
    LISTENERS.add(listener);
    return () -> LISTENERS.remove(listener);
  }

  // ---------------------------------------------------------------- watching

  /**
   * Queue the position for FIRST_LIGHT watching unless the owner has already lit that tier.
   * Fake players are skipped.
   */
  public static void watch(ServerLevel level, BlockPos pos, ServerPlayer owner) {
    if (owner instanceof FakePlayer) return;
    Tier tier = TierUpgrade.tierAt(level, pos);
    if (tier == null) return;
    TierFirstsData data = TierFirstsData.of(level.getServer());
    if (data.ledger().has(owner.getUUID(), tier, FirstsLedger.Beat.FIRST_LIGHT)) return;
    data.watch(new TierFirstsData.Watch(
        GlobalPos.of(level.dimension(), pos.immutable()),
        owner.getUUID(),
        owner.getGameProfile().name()));
  }

  public static boolean watching(ServerLevel level, BlockPos pos) {
    return TierFirstsData.of(level.getServer()).watching(GlobalPos.of(level.dimension(), pos));
  }

  private static void serverTick(ServerTickEvent.Post event) {
    MinecraftServer server = event.getServer();
    // The tick is skipped unless it falls on a multiple of CHECK_TICKS, so with 5 the list is
    // polled on ticks 0, 5, 10 and so on. A null overworld also skips it, because TierFirstsData
    // lives in the overworld's storage.
    if (server.getTickCount() % CHECK_TICKS != 0 || server.overworld() == null) return;
    TierFirstsData data = TierFirstsData.of(server);
    if (!data.hasWatches()) return;
    // This loops over a snapshot copy, so the unwatch calls below never touch the list being
    // walked.
    for (TierFirstsData.Watch watch : data.watches()) {
      ServerLevel level = server.getLevel(watch.pos().dimension());
      BlockPos pos = watch.pos().pos();
      // A watch whose level or chunk is not loaded is kept and tried again on a later poll,
      // because a machine that is not loaded cannot be read.
      if (level == null || !level.isLoaded(pos)) continue;
      Tier tier = TierUpgrade.tierAt(level, pos);
      // No tier any more, or this owner already lit it: the watch is spent.
      if (tier == null || data.ledger().has(watch.owner(), tier, FirstsLedger.Beat.FIRST_LIGHT)) {
        data.unwatch(watch.pos());
        continue;
      }
      // An unpowered machine keeps its watch and is polled again later.
      if (!powered(level, pos)) continue;
      // The watch is spent whatever firstLight returns, so it never re-polls.
      data.unwatch(watch.pos());
      firstLight(level, pos, watch.owner(), watch.name());
    }
  }

  // ---------------------------------------------------------------- powered

  /**
   * What "lights" a machine: its own {@linkplain TieredMachine#powered power-on} when it is a
   * tiered machine not mid-rebuild, else any capability face that supplies or draws power.
   */
  public static boolean powered(ServerLevel level, BlockPos pos) {
    if (level.getBlockEntity(pos) instanceof TieredMachine machine) {
      return !machine.rebuild().active() && machine.powered(level, pos);
    }
    return drawsPower(level, pos);
  }

  /** Any face with a supply voltage or a power draw counts. */
  public static boolean drawsPower(ServerLevel level, BlockPos pos) {
    for (Direction side : Direction.values()) {
      if (level.getCapability(ElectricityCapabilities.NODE, pos, side) instanceof MachinePowerInfo info
          && (info.supplyMillivolts() > 0 || info.powerMilliwatts() > 0)) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- cascade

  /** FIRST_LIGHT: the machine at {@code pos} is powered; its item id becomes the notice icon. */
  public static Optional<Reached> firstLight(ServerLevel level, BlockPos pos, UUID owner, String fallbackName) {
    Tier tier = TierUpgrade.tierAt(level, pos);
    if (tier == null) return Optional.empty();
    String icon = BuiltInRegistries.ITEM.getKey(level.getBlockState(pos).getBlock().asItem()).toString();
    return reach(level, pos, icon, owner, fallbackName, tier, FirstsLedger.Beat.FIRST_LIGHT);
  }

  /**
   * SHOWPIECE for {@code tier}. There is no machine, so nothing is stamped and the notice has
   * no icon.
   */
  public static Optional<Reached> showpiece(ServerLevel level, UUID owner, String fallbackName, Tier tier) {
    return reach(level, null, "", owner, fallbackName, tier, FirstsLedger.Beat.SHOWPIECE);
  }

  private static Optional<Reached> reach(
      ServerLevel level,
      @Nullable BlockPos machine,
      String icon,
      UUID owner,
      String fallbackName,
      Tier tier,
      FirstsLedger.Beat beat) {
    MinecraftServer server = level.getServer();
    TierFirstsData data = TierFirstsData.of(server);
    String maker = makerName(server, owner, fallbackName);
    Optional<FirstsLedger.Moment> reached =
        data.ledger().reach(owner, maker, tier, beat, level.getGameTime());
    // The result is empty when the ledger does not record a new moment, for example a beat that is
    // already reached. In that case nothing is stamped, sent, broadcast or told to listeners.
    if (reached.isEmpty()) return Optional.empty();
    FirstsLedger.Moment moment = reached.get();
    // The ledger was changed inside reach, so the saved data must be marked dirty or the moment is
    // lost on save.
    data.setDirty();

    // A stamp is tried only when there is a machine. When the position has no block entity, stamp
    // returns false and the rest still runs.
    boolean stamped =
        machine != null && stamp(level, machine, new FirstStamps.Stamp(tier, maker, moment.serverFirst()));

    FirstsLedger.Notice notice = moment.notice(icon);
    ServerPlayer online = server.getPlayerList().getPlayer(owner);
    // A player who is offline, or who lacks the payload channel, gets the notice stored through
    // keep. It is delivered by onLogin later.
    if (online != null && canReceive(online)) {
      send(online, data, List.of(notice));
    } else {
      data.ledger().keep(owner, notice);
    }

    Component line = null;
    // The ANNOUNCE rule only controls the broadcast. The banking, stamping and listener calls
    // above and below run either way.
    if (level.getGameRules().get(ANNOUNCE)) {
      line = announcement(moment);
      server.getPlayerList().broadcastSystemMessage(line, false);
    }
    Reached result = new Reached(moment, line, stamped);
    // Listeners run on the calling thread after the broadcast. The copy-on-write list lets a
    // listener unregister itself during this loop.
    for (java.util.function.Consumer<Reached> listener : LISTENERS) listener.accept(result);
    return Optional.of(result);
  }

  /**
   * Who made things: an online player's company name, else the company stored for the owner,
   * else {@code fallbackName}.
   */
  public static String makerName(MinecraftServer server, UUID owner, String fallbackName) {
    ServerPlayer online = server.getPlayerList().getPlayer(owner);
    // An online player's name comes from Companies.nameOf, and the fallback is never used for
    // them. For an offline player, a null stored company falls back to fallbackName.
    if (online != null) return Companies.nameOf(online);
    String company = Companies.get(server, owner);
    return company != null ? company : fallbackName;
  }

  // ---------------------------------------------------------------- chat

  /**
   * Chat line for a moment: the maker and the tier's age tinted with the tier's trim colour;
   * server-wide firsts use the {@code .server} keys.
   */
  public static Component announcement(FirstsLedger.Moment moment) {
    // The key is built from two parts. A server-wide showpiece, for example, gives
    // "chat.melnevex_tech.tier_showpiece.server".
    String key = (moment.beat() == FirstsLedger.Beat.FIRST_LIGHT
            ? "chat.melnevex_tech.tier_first"
            : "chat.melnevex_tech.tier_showpiece")
        + (moment.serverFirst() ? ".server" : "");
    return Component.translatable(
        key,
        moment.maker(),
        moment.tier().age().withColor(moment.tier().style().trimLight()));
  }

  // ---------------------------------------------------------------- stamps

  /** Add a stamp to the block entity's first stamps; false when there is no block entity. */
  static boolean stamp(ServerLevel level, BlockPos pos, FirstStamps.Stamp stamp) {
    BlockEntity entity = level.getBlockEntity(pos);
    if (entity == null) return false;
    // The existing stamps are kept, and the new one is added to them through with.
    FirstStamps stamps =
        entity.components().getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY).with(stamp);
    // The map is rebuilt as all current components plus the replaced FIRST_STAMPS entry, so the
    // other components survive.
    entity.setComponents(
        DataComponentMap.builder()
            .addAll(entity.components())
            .set(TierContent.FIRST_STAMPS.get(), stamps)
            .build());
    // The block entity is marked changed so the new component is saved with the chunk.
    entity.setChanged();
    return true;
  }

  /** The stamps on the block entity at {@code pos}, or none. */
  public static FirstStamps stampsAt(ServerLevel level, BlockPos pos) {
    BlockEntity entity = level.getBlockEntity(pos);
    return entity == null
        ? FirstStamps.EMPTY
        : entity.components().getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY);
  }

  // ---------------------------------------------------------------- network

  /** Deliver the notices kept while the player was away, along with their FIRST_LIGHT mask. */
  private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    // Fake players and clients without the channel get nothing, and their kept notices stay
    // stored.
    if (!(event.getEntity() instanceof ServerPlayer player) || !canReceive(player)) return;
    TierFirstsData data = TierFirstsData.of(player.level().getServer());
    List<FirstsLedger.Notice> unseen = data.ledger().takeUnseen(player.getUUID());
    // Taking notices removes them from the ledger, so the data is marked dirty only when some were
    // actually taken.
    if (!unseen.isEmpty()) data.setDirty();
    // A packet is sent even when the list is empty, so the client still gets its current
    // FIRST_LIGHT mask at login.
    send(player, data, unseen);
  }

  private static boolean canReceive(ServerPlayer player) {
    return !(player instanceof FakePlayer)
        && player.connection != null
        && player.connection.hasChannel(TierFirstsPayload.TYPE);
  }

  private static void send(ServerPlayer player, TierFirstsData data, List<FirstsLedger.Notice> notices) {
    // Only the latest ten notices per beat are sent.
    int most = 10 * FirstsLedger.Beat.values().length;
    // Only the tail of the list is kept. With two beats the cap is 20, so 25 notices send items 5
    // through 24.
    List<FirstsLedger.Notice> shown =
        notices.size() > most ? notices.subList(notices.size() - most, notices.size()) : notices;
    // Only the FIRST_LIGHT mask is sent.
    PacketDistributor.sendToPlayer(
        player,
        new TierFirstsPayload(data.ledger().mask(player.getUUID(), FirstsLedger.Beat.FIRST_LIGHT), shown));
  }

  // ---------------------------------------------------------------- drops

  private static void onDrops(BlockDropsEvent event) {
    BlockEntity entity = event.getBlockEntity();
    // Only tiered blocks that still have a block entity carry stamps onto their drop.
    if (entity == null || !(event.getState().getBlock() instanceof TieredBlock)) return;
    FirstStamps stamps = entity.components().get(TierContent.FIRST_STAMPS.get());
    if (stamps == null || stamps.isEmpty()) return;
    for (ItemEntity drop : event.getDrops()) {
      ItemStack stack = drop.getItem();
      // Only the first drop matching the block's own item gets the stamps. Other drops, and any
      // later matching drops, are left alone.
      if (stack.is(event.getState().getBlock().asItem())) {
        stack.set(TierContent.FIRST_STAMPS.get(), stamps);
        drop.setItem(stack);
        return;
      }
    }
  }
}
