package com.melnevex.magic.progress;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The milestones a Grimoire records per school.
 */
public enum Mark {
    /** Met the school. */
    MET(1),
    /** Reached the practised rank. */
    PRACTISED(4),
    /** Reached the attuned rank. */
    ATTUNED(7);

    /** The rank this mark belongs to. */
    private final int rank;

    Mark(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }

    /** The save identifier. */
    public String id() {
        // The save id is the lowercased constant name, so renaming a constant orphans marks
        // already saved under it.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The lang key of the mark's name. */
    public String langKey() {
        return "mark.melnevex_magic." + id();
    }

    /**
     * Returns null for an unknown id; callers drop such marks.
     */
    public static @Nullable Mark byId(String id) {
        for (Mark mark : values()) {
            if (mark.id().equals(id)) {
                return mark;
            }
        }
        return null;
    }
}
