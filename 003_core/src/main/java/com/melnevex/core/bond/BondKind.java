package com.melnevex.core.bond;

import net.minecraft.resources.Identifier;

/**
 * One way an entity may be bound to a master.
 *
 * <p>{@link Standing} is held to the values other than {@code SELF} and
 * {@code STRANGER}: a bond makes its two at least allies, and never binds an
 * entity to itself.
 *
 * <p>{@link #summon} is whether the bonded creature is summoned, which makes it
 * orphaned rather than away when its master is gone.
 */
public record BondKind(Identifier id, Standing standing, boolean summon) {

    /**
     * The standing check runs in the compact constructor, so it also covers kinds built by
     * getOrDefault.
     */
    public BondKind {
        if (standing == Standing.SELF || standing == Standing.STRANGER) {
            throw new IllegalArgumentException(
                    "A bond makes its two at least allies and never the same entity: "
                            + standing);
        }
    }

    /** The translation key for this kind. */
    public String langKey() {
        // The language key uses the "bond" prefix, for example bond.melnevex_core.summon.
        return id.toLanguageKey("bond");
    }
}
