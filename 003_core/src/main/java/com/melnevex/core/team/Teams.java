package com.melnevex.core.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Every team of one server, and the invitations standing between them and players. Each action
 * checks its rules and answers with a {@link TeamResult}; refusals change nothing.
 *
 * <p>Held per server for the server's lifetime; {@link #reset()} drops them all.
 */
public final class Teams
{
    /** The longest team name. */
    public static final int MAX_NAME = 32;
    /** The most members one team holds. */
    public static final int MAX_MEMBERS = 50;

    /**
     * Weak keys let a server's entry go once the server itself is gone. Access is synchronized on
     * the class.
     */
    private static final Map<MinecraftServer, Teams> BY_SERVER = new WeakHashMap<>();

    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    private final List<TeamInvite> invites = new ArrayList<>();
    /**
     * Ids start at 1 and are never reused, even after a team is dropped.
     */
    private int nextId = 1;

    Teams()
    {
    }

    /** The teams of {@code server}. */
    public static synchronized Teams get(final MinecraftServer server)
    {
        return BY_SERVER.computeIfAbsent(server, s -> new Teams());
    }

    /** Forgets every server's teams. */
    public static synchronized void reset()
    {
        BY_SERVER.clear();
    }

    // ---- read -------------------------------------------------------------------------------

    public synchronized Collection<Team> all()
    {
        return List.copyOf(teams.values());
    }

    public synchronized Optional<Team> team(final int id)
    {
        return Optional.ofNullable(teams.get(id));
    }

    /** The team of this name, ignoring case and surrounding spaces. */
    public synchronized Optional<Team> named(final String name)
    {
        final String n = name.strip();
        // This returns the first match in creation order. create and rename refuse a name already
        // taken in any case, so there is at most one.
        return teams.values().stream().filter(t -> t.name().equalsIgnoreCase(n)).findFirst();
    }

    /** The teams {@code player} belongs to, oldest first. */
    public synchronized List<Team> teamsOf(final UUID player)
    {
        return teams.values().stream().filter(t -> t.has(player)).toList();
    }

    /** The invitations standing for {@code player} at {@code now}, oldest first. */
    public synchronized List<TeamInvite> invitesFor(final UUID player, final long now)
    {
        // Expired invites are filtered here too, so results are right between sweeps.
        return invites.stream().filter(i -> i.to().equals(player) && !i.expired(now)).toList();
    }

    /** The standing invitation for {@code player} to the team of this name. */
    public synchronized Optional<TeamInvite> inviteNamed(final UUID player, final String name, final long now)
    {
        final String n = name.strip();
        // Invites whose team is gone never match.
        return invitesFor(player, now).stream()
                .filter(i -> team(i.team()).map(t -> t.name().equalsIgnoreCase(n)).orElse(false))
                .findFirst();
    }

    /** Whether the two share a team. */
    public synchronized boolean shareTeam(final UUID a, final UUID b)
    {
        // This uses GUEST, the lowest rank, as the floor.
        return shareTeam(a, b, TeamRole.GUEST);
    }

    /** Whether the two share a team in which both are at least {@code role}. */
    public synchronized boolean shareTeam(final UUID a, final UUID b, final TeamRole role)
    {
        return teams.values().stream().anyMatch(t -> t.has(a, role) && t.has(b, role));
    }

    /** Whether the two may hurt each other: every team they share has friendly fire on. */
    public synchronized boolean friendlyFire(final UUID a, final UUID b)
    {
        // allMatch over no shared team is true, so players who share none may always hurt each
        // other. A single shared team with friendly fire off protects them.
        return teams.values().stream().filter(t -> t.has(a) && t.has(b)).allMatch(Team::friendlyFire);
    }

    // ---- change -----------------------------------------------------------------------------

    /** A new team led by {@code leader}; a negative {@code color} takes the next palette color. */
    public synchronized TeamResult create(final UUID leader, final String leaderName, final String name, final int color)
    {
        final String n = name.strip();
        // Length is counted after stripping, so surrounding spaces never push a name over
        // MAX_NAME.
        if (n.isEmpty() || n.length() > MAX_NAME)
        {
            return TeamResult.refused("bad_name", -1, n);
        }
        if (named(n).isPresent())
        {
            return TeamResult.refused("name_taken", -1, n);
        }
        // byIndex(id - 1) gives the first team "sky", and the thirteenth "sky" again.
        final int id = nextId++;
        final Team team = new Team(id, n, color < 0 ? TeamColors.byIndex(id - 1) : color,
                List.of(new TeamMember(leader, leaderName, TeamRole.LEADER)));
        teams.put(id, team);
        return TeamResult.done(id, Component.translatable("team.melnevex_core.created", n));
    }

    /** Invites {@code who} to join with {@code role}; inviters and the leader may invite, never as leader. */
    public synchronized TeamResult invite(final UUID by, final int id, final UUID who, final String whoName,
                                          final TeamRole role, final long now)
    {
        final Team team = teams.get(id);
        // Outsiders get no_such_team rather than not_allowed, as in the other actions.
        if (team == null || !team.has(by))
        {
            return TeamResult.refused("no_such_team", id, id);
        }
        // Only inviters and the leader pass, and no one may be invited straight in as leader.
        if (!team.has(by, TeamRole.INVITER) || role == TeamRole.LEADER)
        {
            return TeamResult.refused("not_allowed", id);
        }
        if (team.has(who))
        {
            return TeamResult.refused("already_member", id, whoName);
        }
        // Only current members are counted. The check is repeated on accept, since others may join
        // meanwhile.
        if (team.size() >= MAX_MEMBERS)
        {
            return TeamResult.refused("full", id, team.name());
        }
        final String fromName = team.member(by).map(TeamMember::name).orElse("");
        // A repeated invite replaces the old one, with a fresh five minutes and the new role.
        invites.removeIf(i -> i.team() == id && i.to().equals(who));
        invites.add(new TeamInvite(id, who, by, fromName, role, now + TeamInvite.LIFETIME_MILLIS));
        return TeamResult.done(id, Component.translatable("team.melnevex_core.invited", whoName, team.name()));
    }

    /** Takes up a standing invitation. */
    public synchronized TeamResult accept(final UUID who, final String whoName, final int id, final long now)
    {
        final Team team = teams.get(id);
        // Only an unexpired invite counts, even before the sweep removes it.
        final Optional<TeamInvite> invite = invites.stream()
                .filter(i -> i.team() == id && i.to().equals(who) && !i.expired(now)).findFirst();
        if (team == null || invite.isEmpty())
        {
            return TeamResult.refused("no_invite", id);
        }
        invites.remove(invite.get());
        if (team.size() >= MAX_MEMBERS)
        {
            return TeamResult.refused("full", id, team.name());
        }
        team.put(new TeamMember(who, whoName, invite.get().role()));
        return TeamResult.done(id, Component.translatable("team.melnevex_core.joined", team.name()));
    }

    /** Turns down a standing invitation. */
    public synchronized TeamResult decline(final UUID who, final int id, final long now)
    {
        final boolean had = invites.removeIf(i -> i.team() == id && i.to().equals(who) && !i.expired(now));
        if (!had)
        {
            return TeamResult.refused("no_invite", id);
        }
        return TeamResult.done(id, Component.translatable("team.melnevex_core.declined",
                team(id).map(Team::name).orElse("")));
    }

    /** Leaves a team; a leaving leader hands over to the next member, and an empty team ends. */
    public synchronized TeamResult leave(final UUID who, final int id)
    {
        final Team team = teams.get(id);
        if (team == null || !team.has(who))
        {
            return TeamResult.refused("no_such_team", id, id);
        }
        // The role is read before removal because it is gone afterwards.
        final boolean led = team.role(who).orElse(TeamRole.GUEST) == TeamRole.LEADER;
        team.remove(who);
        // The last one out ends the team, and its invites with it.
        if (team.size() == 0)
        {
            drop(id);
        }
        else if (led)
        {
            // The first in the member list becomes leader.
            final TeamMember next = team.members().getFirst();
            team.put(next.withRole(TeamRole.LEADER));
        }
        // The team object still holds its name after being dropped.
        return TeamResult.done(id, Component.translatable("team.melnevex_core.left", team.name()));
    }

    /** Ends a team; only its leader may. */
    public synchronized TeamResult disband(final UUID by, final int id)
    {
        final Team team = teams.get(id);
        if (team == null || !team.has(by))
        {
            return TeamResult.refused("no_such_team", id, id);
        }
        if (!team.has(by, TeamRole.LEADER))
        {
            return TeamResult.refused("not_allowed", id);
        }
        drop(id);
        return TeamResult.done(id, Component.translatable("team.melnevex_core.disbanded", team.name()));
    }

    /** Puts out a member ranked below {@code by}, who must be an inviter or the leader. */
    public synchronized TeamResult kick(final UUID by, final int id, final UUID who)
    {
        final Team team = teams.get(id);
        if (team == null || !team.has(by))
        {
            return TeamResult.refused("no_such_team", id, id);
        }
        final Optional<TeamMember> target = team.member(who);
        if (target.isEmpty())
        {
            return TeamResult.refused("no_such_member", id, who);
        }
        final TeamRole mine = team.role(by).orElse(TeamRole.GUEST);
        // The kicker must be an inviter or the leader and strictly above the target, so no one
        // kicks an equal or themselves.
        if (!mine.atLeast(TeamRole.INVITER) || !mine.above(target.get().role()))
        {
            return TeamResult.refused("not_allowed", id);
        }
        team.remove(who);
        return TeamResult.done(id, Component.translatable("team.melnevex_core.kicked", target.get().name(), team.name()));
    }

    /** Sets a member's role; only the leader may, and making someone leader hands the lead over. */
    public synchronized TeamResult setRole(final UUID by, final int id, final UUID who, final TeamRole role)
    {
        final Team team = teams.get(id);
        if (team == null || !team.has(by))
        {
            return TeamResult.refused("no_such_team", id, id);
        }
        final Optional<TeamMember> target = team.member(who);
        if (target.isEmpty())
        {
            return TeamResult.refused("no_such_member", id, who);
        }
        // The leader cannot change their own role, so the lead never goes unheld.
        if (!team.has(by, TeamRole.LEADER) || by.equals(who))
        {
            return TeamResult.refused("not_allowed", id);
        }
        if (role == TeamRole.LEADER)
        {
            // The old leader steps down to INVITER before the new one is set, leaving exactly one
            // leader.
            team.member(by).ifPresent(me -> team.put(me.withRole(TeamRole.INVITER)));
        }
        team.put(target.get().withRole(role));
        return TeamResult.done(id, Component.translatable("team.melnevex_core.role_set", target.get().name(),
                Component.translatable(role.translationKey())));
    }

    public synchronized TeamResult recolor(final UUID by, final int id, final int rgb)
    {
        final Team team = led(by, id);
        if (team == null)
        {
            return refusal(by, id);
        }
        team.recolor(rgb);
        return TeamResult.done(id, Component.translatable("team.melnevex_core.recolored", team.name()));
    }

    public synchronized TeamResult setFriendlyFire(final UUID by, final int id, final boolean on)
    {
        final Team team = led(by, id);
        if (team == null)
        {
            return refusal(by, id);
        }
        team.setFriendlyFire(on);
        return TeamResult.done(id, Component.translatable(on ? "team.melnevex_core.friendly_fire.on"
                : "team.melnevex_core.friendly_fire.off", team.name()));
    }

    public synchronized TeamResult rename(final UUID by, final int id, final String name)
    {
        final Team team = led(by, id);
        if (team == null)
        {
            return refusal(by, id);
        }
        final String n = name.strip();
        if (n.isEmpty() || n.length() > MAX_NAME)
        {
            return TeamResult.refused("bad_name", id, n);
        }
        final Optional<Team> other = named(n);
        // Renaming a team to its own name in another case is allowed.
        if (other.isPresent() && other.get().id() != id)
        {
            return TeamResult.refused("name_taken", id, n);
        }
        team.rename(n);
        return TeamResult.done(id, Component.translatable("team.melnevex_core.renamed", n));
    }

    /** Drops expired invitations; whether any went. */
    public synchronized boolean expire(final long now)
    {
        // This returns true only when something was removed, so the caller refreshes only then.
        return invites.removeIf(i -> i.expired(now));
    }

    /** Updates the name a member is known by, as they log in under it. */
    public synchronized boolean rememberName(final UUID player, final String name)
    {
        boolean changed = false;
        for (final Team team : teams.values())
        {
            // Every team the player is in is updated, and the result is true if any name changed.
            final Optional<TeamMember> member = team.member(player);
            if (member.isPresent() && !member.get().name().equals(name))
            {
                team.put(member.get().withName(name));
                changed = true;
            }
        }
        return changed;
    }

    private Team led(final UUID by, final int id)
    {
        final Team team = teams.get(id);
        return team != null && team.has(by, TeamRole.LEADER) ? team : null;
    }

    private TeamResult refusal(final UUID by, final int id)
    {
        final Team team = teams.get(id);
        // This keeps the same codes as the other actions: outsiders get no_such_team, and members
        // who don't lead get not_allowed.
        return team == null || !team.has(by) ? TeamResult.refused("no_such_team", id, id)
                : TeamResult.refused("not_allowed", id);
    }

    private void drop(final int id)
    {
        teams.remove(id);
        // The team's invites go too, so none points at a missing team.
        invites.removeIf(i -> i.team() == id);
    }
}
