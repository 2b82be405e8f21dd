package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import net.minecraft.world.item.Item;

/** A crafting part of one tier: the hull or the circuit a tier kit is made from. */
public class TierPartItem extends Item {

    public enum Kind { HULL, CIRCUIT }

    private final Tier tier;
    private final Kind kind;

    public TierPartItem(Tier tier, Kind kind, Item.Properties properties) {
        super(properties);
        this.tier = tier;
        this.kind = kind;
    }

    public Tier tier() {
        return tier;
    }

    public Kind kind() {
        return kind;
    }
}
