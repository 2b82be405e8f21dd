package com.melnevex.magic.progress;

import com.melnevex.magic.net.MagicNetwork;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * The owner-edited rules of the practice curve, as game rules.
 *
 * <p>The server reads them from the overworld; clients read the last copy the server sent
 * ({@code MagicNetwork.Rules}), sent at login and again whenever they change.
 */
public final class MagicRules {

    /** The breadth formula's base (1..1000, default 10). */
    public static final GameRule<Integer> BREADTH_BASE = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.INT, IntegerArgumentType.integer(1, 1000),
            GameRuleTypeVisitor::visitInteger, Codec.intRange(1, 1000),
            i -> i, 10, FeatureFlagSet.of());

    /** Whether rank weight slows the pace of other schools (default on). */
    public static final GameRule<Boolean> RANK_WEIGHT = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL,
            b -> b ? 1 : 0, true, FeatureFlagSet.of());

    /** Ticks between checks for changed rules. */
    private static final int CHECK_EVERY = 40;

    /** The last rules heard from the server; client-side reads answer these. */
    private static volatile SoftLimit.Rules synced = SoftLimit.Rules.DEFAULT;

    /** The last rules broadcast, so the tick only resends on change. */
    private static volatile SoftLimit.@Nullable Rules sent;

    /** Registers the game rules on the mod bus and the login and tick listeners on the game bus. */
    public static void register(IEventBus modBus) {
        modBus.addListener(MagicRules::registerRules);
        NeoForge.EVENT_BUS.addListener(MagicRules::login);
        NeoForge.EVENT_BUS.addListener(MagicRules::tick);
    }

    private static void registerRules(RegisterEvent event) {
        event.register(Registries.GAME_RULE, id("magic_breadth_base"), () -> BREADTH_BASE);
        event.register(Registries.GAME_RULE, id("magic_rank_weight"), () -> RANK_WEIGHT);
    }

    // --- Readers ---------------------------------------------------------------------

    /** The server's rules on a server level; the synced copy otherwise. */
    public static SoftLimit.Rules of(Level level) {
        // Any non-server level, including a client level, answers the last synced rules.
        return level instanceof ServerLevel server ? of(server.getServer()) : synced;
    }

    /** The rules of the player's level. */
    public static SoftLimit.Rules of(Player player) {
        return of(player.level());
    }

    /** The rules as set in the overworld. */
    public static SoftLimit.Rules of(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Only the overworld's rules count; other dimensions' values are ignored.
        return new SoftLimit.Rules(overworld.getGameRules().get(BREADTH_BASE),
                overworld.getGameRules().get(RANK_WEIGHT));
    }

    /** Stores rules received from the server. */
    public static void heard(SoftLimit.Rules rules) {
        synced = rules;
    }

    // --- Writers ---------------------------------------------------------------------

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, of(player.level().getServer()));
        }
    }

    /** Every {@link #CHECK_EVERY} ticks, broadcasts the rules to all players if they changed. */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // With 40 ticks per check, a rule change reaches clients within about two seconds at 20
        // ticks per second.
        if (server.getTickCount() % CHECK_EVERY != 0) {
            return;
        }
        SoftLimit.Rules now = of(server);
        // sent starts null, so the first check always broadcasts; login covers players joining
        // between changes.
        if (now.equals(sent)) {
            return;
        }
        // sent is updated before sending, so a player without the channel is not retried until the
        // rules change again.
        sent = now;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, now);
        }
    }

    /** Sends only to players whose connection has the payload's channel. */
    private static void send(ServerPlayer player, SoftLimit.Rules rules) {
        MagicNetwork.Rules payload = new MagicNetwork.Rules(
                rules.breadthBase(), rules.rankWeight());
        // A missing channel skips the send, leaving that client on its last or default rules.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private MagicRules() {
    }
}
