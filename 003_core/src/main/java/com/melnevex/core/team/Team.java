/*
 * Holds one team's id, name, color, friendly-fire flag and members, with members keyed by player
 * UUID and kept in the order they were first added. The codec builds teams through the full
 * constructor, so decoded data is also color-masked and leader-repaired. The package-private
 * mutators change state in place without re-running that repair. The getters hand out immutable
 * copies of the member list and ids.
 */
package com.melnevex.core.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** One named group of players, who keeps its own membership alone. */
public final class Team
{
    /**
     * Decoding goes through the five-argument constructor. An absent "color" takes 0x5FB8FF,
     * absent "members" an empty list, and absent "friendly_fire" false.
     */
    public static final Codec<Team> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("id").forGetter(Team::id),
            Codec.STRING.fieldOf("name").forGetter(Team::name),
            Codec.INT.optionalFieldOf("color", 0x5FB8FF).forGetter(Team::color),
            TeamMember.CODEC.listOf().optionalFieldOf("members", List.of()).forGetter(Team::members),
            Codec.BOOL.optionalFieldOf("friendly_fire", false).forGetter(Team::friendlyFire)
    ).apply(instance, (id, name, color, members, ff) -> new Team(id, name, color, members, ff)));

    private final int id;
    private String name;
    private int color;
    /**
     * Insertion order matters: repair picks its fallback leader from it, and leader(),
     * memberNamed() and members() report members in it.
     */
    private final LinkedHashMap<UUID, TeamMember> members = new LinkedHashMap<>();
    private boolean friendlyFire;

    /**
     * Same as the full constructor with friendly fire off.
     */
    Team(final int id, final String name, final int color, final List<TeamMember> members)
    {
        this(id, name, color, members, false);
    }

    Team(final int id, final String name, final int color, final List<TeamMember> members, final boolean friendlyFire)
    {
        this.id = id;
        this.name = name;
        // Keeps only the low 24 bits, so 0xFF112233 is stored as 0x112233.
        this.color = color & 0xFFFFFF;
        this.friendlyFire = friendlyFire;
        for (TeamMember member : members)
        {
            // If the list repeats an id, the later entry replaces the earlier one's value but
            // keeps the earlier one's position in the map.
            this.members.put(member.id(), member);
        }
        // Runs only after every member is in the map, so the leader count is checked over the
        // whole roster.
        repair();
    }

    /** Keep exactly one leader in a non-empty team: extra leaders become inviters, else the first member leads. */
    private void repair()
    {
        boolean led = false;
        // Walks a snapshot of the values, so replacing entries inside the loop leaves the walked
        // collection untouched.
        for (final TeamMember member : List.copyOf(members.values()))
        {
            if (member.role() != TeamRole.LEADER)
            {
                continue;
            }
            if (led)
            {
                // Every leader after the first, in insertion order, is demoted. Members A(LEADER),
                // B(MEMBER), C(LEADER) end as A leader, B member, C inviter.
                members.put(member.id(), member.withRole(TeamRole.INVITER));
            }
            led = true;
        }
        if (!led && !members.isEmpty())
        {
            // Used only when no member was a leader; an empty team stays without a leader.
            final TeamMember first = members.values().iterator().next();
            members.put(first.id(), first.withRole(TeamRole.LEADER));
        }
    }

    public int id()
    {
        return id;
    }

    public String name()
    {
        return name;
    }

    public int color()
    {
        return color;
    }

    public boolean friendlyFire()
    {
        return friendlyFire;
    }

    /** Whether {@code player} is a member at least as important as {@code role}. */
    public boolean has(final UUID player, final TeamRole role)
    {
        final TeamMember member = members.get(player);
        return member != null && member.role().atLeast(role);
    }

    public List<TeamMember> members()
    {
        // An immutable copy, so callers cannot change membership through it.
        return List.copyOf(members.values());
    }

    public Collection<UUID> ids()
    {
        return List.copyOf(members.keySet());
    }

    public int size()
    {
        return members.size();
    }

    public boolean has(final UUID player)
    {
        return members.containsKey(player);
    }

    public Optional<TeamMember> member(final UUID player)
    {
        return Optional.ofNullable(members.get(player));
    }

    public Optional<TeamRole> role(final UUID player)
    {
        final TeamMember member = members.get(player);
        return member == null ? Optional.empty() : Optional.of(member.role());
    }

    public Optional<TeamMember> leader()
    {
        // Returns the first LEADER in insertion order, or empty when there is none.
        return members.values().stream().filter(m -> m.role() == TeamRole.LEADER).findFirst();
    }

    public Optional<TeamMember> memberNamed(final String name)
    {
        // Matching ignores case; if two names differ only in case, the earlier-added member wins.
        return members.values().stream().filter(m -> m.name().equalsIgnoreCase(name)).findFirst();
    }

    void put(final TeamMember member)
    {
        // Replaces a member with the same id in place, without moving it, and does not re-run
        // repair; leadership stays as the caller sets it.
        members.put(member.id(), member);
    }

    void remove(final UUID player)
    {
        members.remove(player);
    }

    void rename(final String name)
    {
        this.name = name;
    }

    void recolor(final int color)
    {
        this.color = color & 0xFFFFFF;
    }

    void setFriendlyFire(final boolean on)
    {
        this.friendlyFire = on;
    }

    List<UUID> idList()
    {
        // Unlike ids(), returns a fresh mutable ArrayList.
        return new ArrayList<>(members.keySet());
    }

    @Override
    public String toString()
    {
        return "Team[" + id + " " + name + ", " + members.size() + " members]";
    }
}
