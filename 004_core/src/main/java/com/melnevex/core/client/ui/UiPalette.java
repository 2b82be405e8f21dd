/*
 * Named opaque ARGB colours, each with alpha byte FF, that the menu classes pass to fills, text
 * and tints. Several names are aliases of others, so they compare equal wherever code matches a
 * colour by int value, as UiStatus.mood() does.
 */
package com.melnevex.core.client.ui;

/**
 * The colours shared by the machine GUIs.
 */
public final class UiPalette {

    // Surface: five lifts of one dark tone.
    public static final int INK_0 = 0xFF15130F;
    public static final int INK_1 = 0xFF1C1915;
    public static final int INK_2 = 0xFF231F1B;
    public static final int INK_3 = 0xFF2A2621;
    /**
     * INK_4 has the same value as LINE_SOFT, so the two are interchangeable in equality checks.
     */
    public static final int INK_4 = 0xFF3A342C;

    /**
     * Darker than every INK tone; it draws outlines for wells and panels, and the eye's ink.
     */
    public static final int LINE = 0xFF0E0C0A;
    public static final int LINE_SOFT = 0xFF3A342C;
    public static final int LINE_HI = 0xFF5A5046;

    public static final int TEXT = 0xFFF1E6D0;
    public static final int TEXT_DIM = 0xFFCDBFA5;
    /**
     * UiStatus.mood() treats TEXT_DIM, TEXT_FAINT, PORT_OFF, LINE_HI and STEEL as idle colours,
     * which give the AWAKE eye.
     */
    public static final int TEXT_FAINT = 0xFFA0937D;

    public static final int WELL_RIM = 0xFF4A4238;

    public static final int GOLD = 0xFFFFB319;
    public static final int GOLD_DEEP = 0xFFC77F00;
    public static final int GOLD_PALE = 0xFFFFE0A0;

    public static final int CRIMSON = 0xFFFF4D4D;
    public static final int EMBER = 0xFFFF6B2C;
    public static final int JADE = 0xFF9BE34A;
    public static final int SKY = 0xFF5FB8FF;
    public static final int STEEL = 0xFFB4C2CE;
    public static final int CYAN = 0xFF3FE0D0;
    public static final int VIOLET = 0xFFB78CFF;
    public static final int TEAL = 0xFF3FD8B0;
    public static final int XP_GREEN = 0xFF8CF03C;

    /**
     * BAD equals CRIMSON by value, so a status in either colour reads as BLOCKED.
     */
    public static final int GOOD = JADE;
    public static final int BAD = CRIMSON;

    /**
     * The blueprint latch tab is filled with PRINT while it is hovered or the leaf is open.
     */
    public static final int PRINT = 0xFF123E7A;
    public static final int PRINT_DEEP = 0xFF0B2C59;
    public static final int PRINT_LINE = 0xFF3A6CB0;
    public static final int PRINT_INK = 0xFFF2F7FF;
    public static final int PRINT_DIM = 0xFFA9C4EA;

    public static final int PORT_IN = TEAL;
    public static final int PORT_OUT = GOLD;
    public static final int PORT_BOTH = VIOLET;
    public static final int PORT_OFF = 0xFF8A7F70;

    private UiPalette() {}
}
