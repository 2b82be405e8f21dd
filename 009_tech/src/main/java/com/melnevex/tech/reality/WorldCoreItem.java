package com.melnevex.tech.reality;

import net.minecraft.world.item.Item;

/**
 * A world core: what a dimension creator makes a world from. Its tier sets the largest world it can
 * hold ({@link DimensionCreatorRules#TIER_SIZES}).
 */
public final class WorldCoreItem extends Item {
    private final int tier;

    public WorldCoreItem(Item.Properties properties, int tier) {
        super(properties);
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    /** The largest world this core holds. */
    public int maxSize() {
        // The clamp keeps any tier a valid index: a tier above the last gets the largest size, one
        // below 0 gets TIER_SIZES[0].
        return DimensionCreatorRules.TIER_SIZES[Math.clamp(tier, 0, DimensionCreatorRules.TIER_SIZES.length - 1)];
    }
}
