package com.melnevex.core.team;

import net.minecraft.network.chat.Component;

/**
 * The outcome of a team action: whether it went through, a code saying why not
 * ({@code "ok"} when it did), the team it was about (-1 if none) and the message for the player.
 */
public record TeamResult(boolean ok, String code, int team, Component message)
{
    public static TeamResult done(final int team, final Component message)
    {
        return new TeamResult(true, "ok", team, message);
    }

    /** A refusal; the message key is {@code team.melnevex_core.refused.<code>}. */
    public static TeamResult refused(final String code, final int team, final Object... args)
    {
        // The args fill the translation's placeholders.
        return new TeamResult(false, code, team, Component.translatable("team.melnevex_core.refused." + code, args));
    }

    @Override
    public String toString()
    {
        // This shows the refusal code, or "ok" when the action went through.
        return "TeamResult[" + (ok ? "ok" : code) + ", team " + team + "]";
    }
}
