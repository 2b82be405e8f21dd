package com.melnevex.magic.glyph;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A school of magic, in one of five families. */
public enum School {
    /**
     * Declaration order is the sort order Glyphs.ofKind uses, so reordering changes how glyphs are
     * listed.
     */
    COMMON(Family.COMMON, 0xFFCDBFA5),

    // ---------------------------------------------------------------- Elements

    EARTH(Family.ELEMENTS, 0xFFC98B4E),
    WATER(Family.ELEMENTS, 0xFF3D8FE0),
    FIRE(Family.ELEMENTS, 0xFFFF6B2C),
    AIR(Family.ELEMENTS, 0xFFA9D8F0),

    // ------------------------------------------------------------------ Fabric

    SPACE(Family.FABRIC, 0xFF6F7CF2),
    TIME(Family.FABRIC, 0xFFE2C48C),
    VOID(Family.FABRIC, 0xFF9A8FAE),
    ELECTRIC(Family.FABRIC, 0xFF8FE8FF),

    // ---------------------------------------------------------- Life and Death

    DIVINE(Family.LIFE_AND_DEATH, 0xFFF4EAD2),
    NECROMANCY(Family.LIFE_AND_DEATH, 0xFF4CC3C8),
    PESTILENCE(Family.LIFE_AND_DEATH, 0xFFA8C43C),
    WITCHERY(Family.LIFE_AND_DEATH, 0xFF6DB65A),

    // ------------------------------------------------------------------- Minds

    MIND(Family.MINDS, 0xFFFF7FAE),
    ONEIROMANCY(Family.MINDS, 0xFFC4A6FF),
    XENOMANCY(Family.MINDS, 0xFFD8D03A),
    ELDRITCH(Family.MINDS, 0xFF3FD69A);

    /** Every school except {@link #COMMON}. */
    public static final List<School> SCHOOLS = java.util.Arrays.stream(values())
            .filter(s -> !s.common()).toList();

    /** The umbrella grouping of schools. */
    public enum Family {
        COMMON, ELEMENTS, FABRIC, LIFE_AND_DEATH, MINDS;

        public String id() {
            // Lowercased with Locale.ROOT: LIFE_AND_DEATH gives "life_and_death" on every machine.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public String langKey() {
            return "school.melnevex_magic.family." + id();
        }

        public List<School> schools() {
            // Kept in declaration order.
            return java.util.Arrays.stream(School.values()).filter(s -> s.family == this).toList();
        }
    }

    private final Family family;
    private final int accent;

    School(Family family, int accent) {
        this.family = family;
        this.accent = accent;
    }

    public Family family() {
        return family;
    }

    public boolean common() {
        return this == COMMON;
    }

    /** The school's accent colour, as ARGB. */
    public int accent() {
        return accent;
    }

    /** The constant's name in lowercase. */
    public String id() {
        // Locale.ROOT keeps ids the same on every machine.
        return this.name().toLowerCase(java.util.Locale.ROOT);
    }

    public String langKey() {
        return "school.melnevex_magic." + id();
    }

    public static @Nullable School byId(String id) {
        // Linear scan; an unknown id returns null.
        for (School s : values()) if (s.id().equals(id)) return s;
        return null;
    }

    /** The school's identifier in the mod's namespace. */
    public Identifier key() {
        return Identifier.fromNamespaceAndPath("melnevex_magic", id());
    }

    /** The school a key names - or null if the key is not in the mod's namespace or names no school. */
    public static @Nullable School byKey(Identifier key) {
        // Any other namespace gives null, even when its path names a school.
        return "melnevex_magic".equals(key.getNamespace()) ? byId(key.getPath()) : null;
    }
}
