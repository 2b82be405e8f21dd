package com.melnevex.core.team;

import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

/** The named team colors, and how a typed color is read. */
public final class TeamColors
{
    /** A color with a name a player can type. */
    public record Named(String name, int rgb)
    {
    }

    public static final List<Named> PALETTE = List.of(
            new Named("sky", 0x5FB8FF),
            new Named("red", 0xE0433D),
            new Named("orange", 0xF08A24),
            new Named("gold", 0xF2C230),
            new Named("lime", 0x8FD14F),
            new Named("green", 0x3FA34D),
            new Named("teal", 0x3FD8B0),
            new Named("blue", 0x3D6FE0),
            new Named("purple", 0x9A5CE6),
            new Named("pink", 0xF07AB8),
            new Named("white", 0xF2F2F2),
            new Named("gray", 0x8A8F98));

    private TeamColors()
    {
    }

    /** The default color of a new team: the palette taken in turn by team id. */
    public static int byIndex(final int i)
    {
        // floorMod keeps any int in range, negatives too: 12 wraps to 0 ("sky") and -1 to 11
        // ("gray").
        return PALETTE.get(Math.floorMod(i, PALETTE.size())).rgb();
    }

    /** A palette name (any case), or {@code RRGGBB} hex; empty when neither. */
    public static OptionalInt parse(final String text)
    {
        // Stripping and lowercasing first lets " Sky " match "sky" and makes hex case-free.
        final String t = text.strip().toLowerCase(Locale.ROOT);
        for (final Named named : PALETTE)
        {
            if (named.name().equals(t))
            {
                return OptionalInt.of(named.rgb());
            }
        }
        // The digit check admits exactly six hex digits with no sign. So parseInt cannot throw,
        // and the result is at most 0xFFFFFF: "3fa34d" gives 0x3FA34D.
        if (t.length() == 6 && t.chars().allMatch(c -> Character.digit(c, 16) >= 0))
        {
            return OptionalInt.of(Integer.parseInt(t, 16));
        }
        return OptionalInt.empty();
    }
}
