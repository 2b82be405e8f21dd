/*
 * Turns team actions into calls on the per-server Teams store and keeps every online player's view
 * in step. Each action goes through after(), which on success runs changed(): every online player
 * gets a fresh View, then every static listener runs. Screen requests enter through handle(),
 * which always answers the sender with a Notice. Hidden teams and per-player ordering live only in
 * this instance's maps and shape view() without touching Teams. The cached server is set lazily by
 * login, tick and any action, and refreshAll does nothing until it is set.
 */
package com.melnevex.core.team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The team system's server side: runs the actions of {@code /teams} and of the team screen's
 * {@link TeamPayloads.Act} requests against {@link Teams}, tells the players concerned with a
 * {@link TeamPayloads.Notice} and a fresh {@link TeamPayloads.View}, and lets other systems
 * {@linkplain #listen listen} for changes.
 */
public final class TeamService
{
    /**
     * Version string given to the payload registrar for the three team payloads.
     */
    private static final String PAYLOADS = "1";
    /** Ticks between sweeps of expired invitations. */
    private static final int SWEEP_EVERY = 20;

    /**
     * Static and copy-on-write, so it is shared by every instance and a listener added during
     * changed() does not break the loop in progress.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** Per player: teams hidden from their screen, and the order they put their teams in. */
    private final Map<UUID, Set<Integer>> hidden = new HashMap<>();
    /**
     * Both maps are kept in memory only and are emptied by reset().
     */
    private final Map<UUID, List<Integer>> order = new HashMap<>();
    /**
     * Null until a login, tick or action supplies a server; reset() clears it again.
     */
    private MinecraftServer server;

    public TeamService()
    {
    }

    /** Runs {@code listener} after every change to any team. */
    public static void listen(final Runnable listener)
    {
        LISTENERS.add(listener);
    }

    /** Registers the team payloads: the snapshot and notices to clients, actions to the server. */
    public void register(final RegisterPayloadHandlersEvent event)
    {
        event.registrar(PAYLOADS)
                .playToClient(TeamPayloads.View.TYPE, TeamPayloads.View.STREAM_CODEC)
                .playToClient(TeamPayloads.Notice.TYPE, TeamPayloads.Notice.STREAM_CODEC)
                .playToServer(TeamPayloads.Act.TYPE, TeamPayloads.Act.STREAM_CODEC, this::handle);
    }

    public void login(final ServerPlayer player)
    {
        // The server is cached before teams() runs, so the name update reaches the real store
        // rather than a throwaway one.
        this.server = player.level().getServer();
        // rememberName returns true only if a stored name differed, and only then do views refresh
        // and listeners run.
        if (teams().rememberName(player.getUUID(), player.getGameProfile().name()))
        {
            changed();
        }
        sendView(player);
    }

    public void logout(final ServerPlayer player)
    {
        // Online flags in the others' views change.
        refreshAll();
    }

    public void tick(final MinecraftServer server)
    {
        this.server = server;
        // The store is read directly here. With SWEEP_EVERY at 20, ticks 20, 40 and 60 sweep, and
        // a refresh follows only when expire actually removed an invite.
        if (server.getTickCount() % SWEEP_EVERY == 0 && Teams.get(server).expire(System.currentTimeMillis()))
        {
            refreshAll();
        }
    }

    /** Forgets every team and preference; run when the server stops. */
    public void reset()
    {
        // Drops the Teams of every server, not just this one.
        Teams.reset();
        hidden.clear();
        order.clear();
        server = null;
    }

    // ---- actions ----------------------------------------------------------------------------

    public TeamResult create(final ServerPlayer player, final String name, final int color)
    {
        // A negative color lets Teams pick the next palette color; the screen's value is passed
        // through unchanged.
        return after(player, teams(player).create(player.getUUID(), player.getGameProfile().name(), name, color));
    }

    public TeamResult invite(final ServerPlayer player, final int team, final ServerPlayer who, final TeamRole role)
    {
        // The store takes a fresh timestamp, and the invite lasts TeamInvite.LIFETIME_MILLIS from
        // it.
        final TeamResult result = teams(player).invite(player.getUUID(), team, who.getUUID(),
                who.getGameProfile().name(), role, System.currentTimeMillis());
        if (result.ok())
        {
            // The invitee is told only on success, and only if the team still exists after the
            // store call.
            teams(player).team(team).ifPresent(t ->
                    who.sendSystemMessage(invitation(t, player.getGameProfile().name(), role)));
        }
        return after(player, result);
    }

    public TeamResult accept(final ServerPlayer player, final int team)
    {
        return after(player, teams(player).accept(player.getUUID(), player.getGameProfile().name(), team,
                System.currentTimeMillis()));
    }

    public TeamResult decline(final ServerPlayer player, final int team)
    {
        return after(player, teams(player).decline(player.getUUID(), team, System.currentTimeMillis()));
    }

    public TeamResult leave(final ServerPlayer player, final int team)
    {
        return after(player, teams(player).leave(player.getUUID(), team));
    }

    public TeamResult disband(final ServerPlayer player, final int team)
    {
        return after(player, teams(player).disband(player.getUUID(), team));
    }

    public TeamResult kick(final ServerPlayer player, final int team, final UUID who)
    {
        return after(player, teams(player).kick(player.getUUID(), team, who));
    }

    public TeamResult setRole(final ServerPlayer player, final int team, final UUID who, final TeamRole role)
    {
        return after(player, teams(player).setRole(player.getUUID(), team, who, role));
    }

    public TeamResult recolor(final ServerPlayer player, final int team, final int rgb)
    {
        return after(player, teams(player).recolor(player.getUUID(), team, rgb));
    }

    public TeamResult setFriendlyFire(final ServerPlayer player, final int team, final boolean on)
    {
        return after(player, teams(player).setFriendlyFire(player.getUUID(), team, on));
    }

    public TeamResult rename(final ServerPlayer player, final int team, final String name)
    {
        return after(player, teams(player).rename(player.getUUID(), team, name));
    }

    /** Runs one action sent from the team screen and answers with a notice. */
    private void handle(final TeamPayloads.Act act, final IPayloadContext context)
    {
        // Requests without a ServerPlayer are ignored and get no notice.
        if (!(context.player() instanceof ServerPlayer player))
        {
            return;
        }
        final MinecraftServer srv = player.level().getServer();
        final TeamResult result = switch (act.action())
        {
            case CREATE -> create(player, act.text(), act.value());
            case INVITE ->
            {
                // Only online players can be invited from the screen; an offline target is refused
                // with no_such_member, using the request's text as the message argument.
                final ServerPlayer who = srv.getPlayerList().getPlayer(act.target());
                yield who == null ? TeamResult.refused("no_such_member", act.team(), act.text())
                        : invite(player, act.team(), who, role(act.value()));
            }
            case ACCEPT -> accept(player, act.team());
            case DECLINE -> decline(player, act.team());
            case LEAVE -> leave(player, act.team());
            case KICK -> kick(player, act.team(), act.target());
            case ROLE -> setRole(player, act.team(), act.target(), role(act.value()));
            case COLOR -> recolor(player, act.team(), act.value());
            case RENAME -> rename(player, act.team(), act.text());
            case DISBAND -> disband(player, act.team());
            case FRIENDLY_FIRE -> setFriendlyFire(player, act.team(), act.value() != 0);
            // move and hide bypass after(), so they change no team, notify no listener and refresh
            // only the sender.
            case MOVE -> move(player, act.team(), act.value());
            case HIDE -> hide(player, act.team(), act.value() != 0);
        };
        // Every request gets a notice, refusals included; move and hide send an empty message.
        PacketDistributor.sendToPlayer(player, new TeamPayloads.Notice(result.ok(), result.message()));
    }

    /** The role a request's value names; {@link TeamRole#MEMBER} for a value out of range. */
    private static TeamRole role(final int value)
    {
        // Request values are ordinals, so 0 is LEADER and 3 is GUEST; a value such as 7 or -1
        // falls back to MEMBER.
        return value >= 0 && value < TeamRole.values().length ? TeamRole.values()[value] : TeamRole.MEMBER;
    }

    private TeamResult move(final ServerPlayer player, final int team, final int index)
    {
        // Rebuilt from the player's current teams each time, so the saved order never keeps teams
        // they have left. Example: teams [3, 5, 8] and move(8, 0) gives [3, 5] after removal, then
        // [8, 3, 5].
        final List<Integer> mine = new ArrayList<>(teams(player).teamsOf(player.getUUID()).stream().map(Team::id).toList());
        if (!mine.remove(Integer.valueOf(team)))
        {
            return TeamResult.refused("no_such_team", team, team);
        }
        // An index past the end is clamped: move(3, 99) on [3, 5, 8] puts team 3 last.
        mine.add(Math.clamp(index, 0, mine.size()), team);
        order.put(player.getUUID(), mine);
        sendView(player);
        return TeamResult.done(team, Component.empty());
    }

    private TeamResult hide(final ServerPlayer player, final int team, final boolean hide)
    {
        // The id is not checked against the player's teams; a stale id only matters if it matches
        // a team in their view.
        final Set<Integer> set = hidden.computeIfAbsent(player.getUUID(), u -> new HashSet<>());
        if (hide)
        {
            set.add(team);
        }
        else
        {
            set.remove(team);
        }
        sendView(player);
        return TeamResult.done(team, Component.empty());
    }

    // ---- words ------------------------------------------------------------------------------

    /** A team's name in its color. */
    public static MutableComponent teamName(final Team team)
    {
        return Component.literal(team.name()).withStyle(s -> s.withColor(team.color()));
    }

    /** The line telling a player they are invited. */
    public static Component invitation(final Team team, final String fromName, final TeamRole role)
    {
        return Component.translatable("team.melnevex_core.invitation", fromName, teamName(team),
                Component.translatable(role.translationKey()));
    }

    // ---- plumbing ---------------------------------------------------------------------------

    private Teams teams()
    {
        // With no server yet, a new empty Teams is returned and thrown away, so rememberName finds
        // no member and nothing is recorded.
        return server == null ? new Teams() : Teams.get(server);
    }

    private Teams teams(final ServerPlayer player)
    {
        // Every action refreshes the cached server before reaching the store.
        this.server = player.level().getServer();
        return Teams.get(server);
    }

    private TeamResult after(final ServerPlayer player, final TeamResult result)
    {
        // Refusals change nothing in Teams, so they trigger neither a refresh nor the listeners.
        if (result.ok())
        {
            changed();
        }
        return result;
    }

    private void changed()
    {
        // Views go out before listeners run, so listeners see players already holding the new
        // snapshot.
        refreshAll();
        for (final Runnable listener : LISTENERS)
        {
            listener.run();
        }
    }

    private void refreshAll()
    {
        // Before any server is known there is nobody to send to.
        if (server == null)
        {
            return;
        }
        for (final ServerPlayer player : server.getPlayerList().getPlayers())
        {
            sendView(player);
        }
    }

    /** The player's snapshot: their teams in their own order, and their invites. */
    TeamPayloads.View view(final ServerPlayer player)
    {
        final MinecraftServer srv = player.level().getServer();
        final Teams teams = Teams.get(srv);
        final UUID me = player.getUUID();
        final List<Team> mine = new ArrayList<>(teams.teamsOf(me));
        final List<Integer> wanted = order.getOrDefault(me, List.of());
        // Teams missing from the saved order rank at Integer.MAX_VALUE, and List.sort is stable,
        // so they keep their oldest-first order after the ordered ones. Example: with a saved
        // order of [5] and teams [3, 5, 8], the result is [5, 3, 8].
        mine.sort((a, b) -> Integer.compare(rank(wanted, a.id()), rank(wanted, b.id())));
        final Set<Integer> hid = hidden.getOrDefault(me, Set.of());
        final List<TeamPayloads.TeamView> views = new ArrayList<>();
        for (final Team team : mine)
        {
            // A member counts as online when the server's player list holds their id.
            final List<TeamPayloads.MemberView> members = team.members().stream()
                    .map(m -> new TeamPayloads.MemberView(m.id(), m.name(), m.role(),
                            srv.getPlayerList().getPlayer(m.id()) != null))
                    .toList();
            // GUEST is only a fallback; teamsOf already limits this list to teams the player
            // belongs to.
            views.add(new TeamPayloads.TeamView(team.id(), team.name(), team.color(),
                    team.role(me).orElse(TeamRole.GUEST), hid.contains(team.id()), members, team.friendlyFire()));
        }
        final long now = System.currentTimeMillis();
        final List<TeamPayloads.InviteView> invites = new ArrayList<>();
        // Invites arrive oldest first; the cap is checked before each one, and an invite whose
        // team is gone is skipped without counting toward it.
        for (final TeamInvite invite : teams.invitesFor(me, now))
        {
            if (invites.size() >= TeamPayloads.MAX_INVITES_SHOWN)
            {
                break;
            }
            teams.team(invite.team()).ifPresent(t -> invites.add(new TeamPayloads.InviteView(t.id(), t.name(),
                    t.color(), invite.fromName(), invite.role(), invite.secondsLeft(now))));
        }
        return new TeamPayloads.View(views, invites);
    }

    private static int rank(final List<Integer> wanted, final int id)
    {
        // indexOf uses equals on the boxed id, so the position found is by value.
        final int i = wanted.indexOf(id);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private void sendView(final ServerPlayer player)
    {
        PacketDistributor.sendToPlayer(player, view(player));
    }
}
