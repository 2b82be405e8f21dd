package com.melnevex.core.team;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** A member's standing in a team, from the one leader down to guests. */
public enum TeamRole implements StringRepresentable
{
    /** Runs the team: the only one who may disband, rename, recolor or set roles. */
    LEADER("leader", 3),
    /** A member who may also invite and kick those below. */
    INVITER("inviter", 2),
    /** A full member: trusted by the others. */
    MEMBER("member", 1),
    /** Along for the ride: an ally, not trusted. */
    GUEST("guest", 0);

    /** The ordinal is the wire id; an unknown id reads as a guest. */
    public static final StreamCodec<ByteBuf, TeamRole> STREAM_CODEC = ByteBufCodecs.idMapper(
            i -> i >= 0 && i < values().length ? values()[i] : GUEST, TeamRole::ordinal);

    /**
     * Roles are ordered by rank, not by ordinal, so atLeast and above hold whatever order the
     * constants are in. Reordering the constants does change their wire ids.
     */
    private final String name;
    private final int rank;

    TeamRole(final String name, final int rank)
    {
        this.name = name;
        this.rank = rank;
    }

    @Override
    public String getSerializedName()
    {
        return name;
    }

    /** Whether this role is at least as important as {@code other}. */
    public boolean atLeast(final TeamRole other)
    {
        return rank >= other.rank;
    }

    /** Whether this role is more important than {@code other}. */
    public boolean above(final TeamRole other)
    {
        return rank > other.rank;
    }

    public String translationKey()
    {
        // Keys follow the serialized name, e.g. "team.melnevex_core.role.inviter".
        return "team.melnevex_core.role." + name;
    }
}
