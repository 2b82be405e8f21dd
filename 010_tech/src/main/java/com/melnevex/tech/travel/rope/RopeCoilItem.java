package com.melnevex.tech.travel.rope;

import net.minecraft.world.item.Item;

/** A coil of {@value #METRES} metres of rope: lines and lifts take it as that much rope. */
public class RopeCoilItem extends Item {

    /** Metres of rope in one coil. */
    public static final int METRES = 32;

    /**
     * Stack size is set where the item is registered, not here.
     */
    public RopeCoilItem(Item.Properties properties) {
        super(properties);
    }
}
