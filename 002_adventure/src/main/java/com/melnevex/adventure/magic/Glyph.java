package com.melnevex.adventure.magic;

import java.util.Locale;

/**
 * The spell glyphs. Each has a kind, a cost, the arcana level needed and a display colour.
 */
public enum Glyph {
    // ——— forms ———
    SELF  (Kind.FORM, 2, 0, 0xFFF4C96B),
    /**
     * Arguments are kind, cost, arcana level required and ARGB colour.
     */
    TOUCH (Kind.FORM, 3, 0, 0xFF9FC0DE),
    BOLT  (Kind.FORM, 5, 0, 0xFF63E6E2),
    BURST (Kind.FORM, 8, 3, 0xFFFF8B3D),

    // ——— effects ———
    HARM    (Kind.EFFECT, 6, 0, 0xFFEC3A52),
    HEAL    (Kind.EFFECT, 6, 0, 0xFFEC6FA0),
    IGNITE  (Kind.EFFECT, 5, 0, 0xFFFF8B3D),
    FREEZE  (Kind.EFFECT, 5, 0, 0xFF8FD3FF),
    PUSH    (Kind.EFFECT, 4, 0, 0xFFD8D8E0),
    PULL    (Kind.EFFECT, 4, 2, 0xFFB0B0C8),
    LIFT    (Kind.EFFECT, 5, 2, 0xFFE0F0FF),
    LIGHT   (Kind.EFFECT, 3, 0, 0xFFFFE9B8),
    GROW    (Kind.EFFECT, 5, 0, 0xFF7BF0A0),
    BREAK   (Kind.EFFECT, 6, 4, 0xFFB3874A),
    SHIELD  (Kind.EFFECT, 8, 5, 0xFFF4C96B),
    HASTE   (Kind.EFFECT, 6, 5, 0xFF4FD8A2),
    BLINK   (Kind.EFFECT, 12, 8, 0xFFAA8CFF),

    // ——— augments ———
    AMPLIFY (Kind.AUGMENT, 0, 0, 0xFFFFD34D),
    /**
     * EXTEND costs nothing but, unlike AMPLIFY, needs arcana level 2.
     */
    EXTEND  (Kind.AUGMENT, 0, 2, 0xFF63E6E2),
    WIDEN   (Kind.AUGMENT, 3, 4, 0xFFFF8B3D);

    public enum Kind { FORM, EFFECT, AUGMENT }

    /**
     * Cached once, since values() returns a new array on every call.
     */
    public static final Glyph[] VALUES = values();

    private final Kind kind;
    private final int cost;
    private final int arcana;
    /** ARGB colour of the glyph. */
    private final int color;

    Glyph(Kind kind, int cost, int arcana, int color) {
        this.kind = kind;
        this.cost = cost;
        this.arcana = arcana;
        this.color = color;
    }

    public Kind kind() { return kind; }

    public int cost() { return cost; }

    /** Arcana level required for this glyph. */
    public int arcana() { return arcana; }

    public int color() { return color; }

    /** The enum name, lower-case. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Translation key for the glyph's name. */
    public String langKey() { return "glyph.melnevex_adventure." + id(); }

    /**
     * Matches the lower-case id, so "BOLT" finds nothing; returns null for any unknown id, which
     * callers must handle.
     */
    public static Glyph byId(String id) {
        for (Glyph g : VALUES) {
            if (g.id().equals(id)) return g;
        }
        // Null here means no glyph has that id.
        return null;
    }
}
