package com.melnevex.tech.travel.zipline;

import net.minecraft.world.item.Item;

/**
 * The trolley a rider hooks onto a zip line: used on the upper anchor of a strung line, it rides
 * the line down ({@link ZipLines#ride}). The item stays with the rider.
 */
public class ZipTrolleyItem extends Item {

    /**
     * This class holds no behaviour; the ride is started by ZipLines.ride.
     */
    public ZipTrolleyItem(Item.Properties properties) {
        super(properties);
    }
}
