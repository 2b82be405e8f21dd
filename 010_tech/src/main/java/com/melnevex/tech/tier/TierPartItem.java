package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import net.minecraft.world.item.Item;

/** A crafting part of one tier: the hull or the circuit a tier kit is made from. */
public class TierPartItem extends Item {

    /**
     * Which of the two parts this item is.
     */
    public enum Kind { HULL, CIRCUIT }

    public TierPartItem(Tier tier, Kind kind, Item.Properties properties) {
        super(properties);
    }
}
