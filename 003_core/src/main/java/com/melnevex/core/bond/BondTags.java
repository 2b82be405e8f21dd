package com.melnevex.core.bond;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Entity tags the bond library reads.
 */
public final class BondTags {

    /**
     * Entity types that are summons by construction. An unbound entity of such
     * a type counts as orphaned.
     */
    public static final TagKey<EntityType<?>> SUMMONED = TagKey.create(
            Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("melnevex_core", "summoned"));

    private BondTags() {}
}
