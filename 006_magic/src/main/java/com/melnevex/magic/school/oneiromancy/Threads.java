package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.team.Team;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Who may whisper to whom: shared server teams, threads linked between dreamers, closed minds
 * and distance, plus the held thread a dreamer speaks into.
 */
public final class Threads {

    /** How far a whispered name reaches: 256 blocks. */
    public static final double REACH = 256;

    /** Whether the two players share a server team in which neither is a guest. */
    public static boolean trusted(ServerPlayer first, ServerPlayer second) {
        // Same-instance check; a player always trusts itself.
        if (first == second) {
            return true;
        }
        // Trust needs just one shared team where neither player is a guest.
        for (Team team : Teams.get(first.level().getServer()).all()) {
            Optional<TeamRole> roleA = team.role(first.getUUID());
            Optional<TeamRole> roleB = team.role(second.getUUID());
            // Guests do not count as trusted.
            if (roleA.isPresent() && roleB.isPresent()
                    && roleA.get() != TeamRole.GUEST && roleB.get() != TeamRole.GUEST) {
                return true;
            }
        }
        return false;
    }

    /** The thread itself: it must be linked both ways; a one-sided link does not count. */
    public static boolean threaded(ServerPlayer from, ServerPlayer to) {
        return DreamerState.of(from).linkedTo(to.getUUID())
                && DreamerState.of(to).linkedTo(from.getUUID());
    }

    /** What closes {@code to} off from {@code from}, or null when the whisper can be accepted. */
    public static @Nullable Component whyNot(ServerPlayer from, ServerPlayer to) {
        if (from == to) {
            return say("self");
        }
        boolean trusted = trusted(from, to);
        // Strangers need a two-way thread; teammates skip this check.
        if (!trusted && !threaded(from, to)) {
            return say("not_linked", to.getName());
        }
        // A closed mind still lets teammates in.
        if (!trusted && DreamerState.of(to).closedMind()) {
            return say("closed", to.getName());
        }
        // Different levels are always too far; distance is compared squared, so the limit is
        // 65536.
        if (to.level() != from.level() || to.distanceToSqr(from) > REACH * REACH) {
            return say("too_far", to.getName(), (int) REACH);
        }
        return null;
    }

    /** Everyone {@code from} could whisper to right now, nearest first. */
    public static List<ServerPlayer> reachable(ServerPlayer from) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer other : from.level().getServer().getPlayerList().getPlayers()) {
            // Applies the same rules as whyNot, so the list never shows a mind that hold would
            // then refuse.
            if (other != from && whyNot(from, other) == null) {
                out.add(other);
            }
        }
        // Nearest first, by squared distance, which orders the list the same way as true distance.
        out.sort(Comparator.comparingDouble(p -> p.distanceToSqr(from)));
        return out;
    }

    /** Records the thread on both players in one step. */
    public static void link(ServerPlayer first, ServerPlayer second, long now) {
        // Both sides are written, because threaded requires the link to exist in both directions.
        DreamerState.set(first, DreamerState.of(first).linked(second.getUUID(), second.getGameProfile().name(), now));
        DreamerState.set(second, DreamerState.of(second).linked(first.getUUID(), first.getGameProfile().name(), now));
    }

    /**
     * The mind they speak into — null when none is held, when the held player is offline, or
     * when the held mind is currently out of reach.
     */
    public static @Nullable ServerPlayer held(ServerPlayer player) {
        Optional<UUID> held = DreamerState.of(player).held();
        if (held.isEmpty()) {
            return null;
        }
        ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(held.get());
        // The held UUID stays stored; it is checked again on each call, so it comes back into use
        // once the player is in reach.
        return other == null || whyNot(player, other) != null ? null : other;
    }

    static void hold(ServerPlayer player, UUID mind) {
        ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(mind);
        // A request for an unreachable or offline mind is ignored silently and leaves the current
        // hold as it was.
        if (other == null || whyNot(player, other) != null) {
            return;
        }
        DreamerState.set(player, DreamerState.of(player).holding(Optional.of(mind)));
        player.sendOverlayMessage(say("holding", other.getName()));
    }

    static void closeMind(ServerPlayer player, boolean closed) {
        DreamerState.set(player, DreamerState.of(player).withClosedMind(closed));
        player.sendOverlayMessage(Component.translatable(
                "message.melnevex_magic.mind." + (closed ? "closed" : "open")));
    }

    static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.thread." + key, args);
    }

    private Threads() {
    }
}
