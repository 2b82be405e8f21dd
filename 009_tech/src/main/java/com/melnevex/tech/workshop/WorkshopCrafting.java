/*
 * Checks whether one stack could be fully spread over a set of existing slot contents.
 */
package com.melnevex.tech.workshop;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class WorkshopCrafting {
    private WorkshopCrafting() {}

    /**
     * Room from empty slots counts a full max stack, matching stacks count their free space and
     * other items count nothing, and the method returns as soon as the total reaches the stack's
     * count. Example: 8 items, destinations [same item at 60/64, stone, empty] gives 4, then 4,
     * then 68, so true; an empty list gives false.
     */
    public static boolean canFitEntirely(ItemStack result, List<ItemStack> destinations) {
        int room = 0;
        for (ItemStack present : destinations) {
            if (present.isEmpty()) {
                room += result.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(present, result)) {
                room += Math.max(0, result.getMaxStackSize() - present.getCount());
            }
            if (room >= result.getCount()) {
                return true;
            }
        }
        return false;
    }
}
