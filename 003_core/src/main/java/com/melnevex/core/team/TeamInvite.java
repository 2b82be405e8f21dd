package com.melnevex.core.team;

import java.util.UUID;

/**
 * A standing invitation to join a team.
 *
 * @param team      the team's id
 * @param to        who is invited
 * @param from      who invited them
 * @param fromName  the inviter's name
 * @param role      the role they join with
 * @param expiresAt wall-clock millis after which the invite is void
 */
public record TeamInvite(int team, UUID to, UUID from, String fromName, TeamRole role, long expiresAt)
{
    /** How long an invite stands: five minutes. */
    public static final long LIFETIME_MILLIS = 5 * 60 * 1000L;

    public boolean expired(final long now)
    {
        // The invite is void from the very millisecond expiresAt is reached.
        return now >= expiresAt;
    }

    public int secondsLeft(final long now)
    {
        // This rounds up: 1001 ms left shows 2 seconds, so any unexpired invite shows at least 1.
        // Past expiry it is 0, never negative.
        return (int) Math.max(0, (expiresAt - now + 999) / 1000);
    }
}
