package com.melnevex.tech.logistics;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Item route filters: empty matches any item, an id only that item; empty resources and typos never match. */
class ItemRouteFilterTest {

    @Test
    void filtersMatchByItemId() {
        ItemResource stick = ItemResource.of(new ItemStack(Items.STICK));
        assertTrue(new ItemRoute(1, "a", "b", "", 8).accepts(stick));
        assertTrue(ItemRoute.matches("minecraft:stick", stick));
        assertFalse(ItemRoute.matches("minecraft:diamond", stick));
        // A misspelt id matches nothing; it never falls back to matching any item.
        assertFalse(ItemRoute.matches("minecraft:stikc", stick));
        assertFalse(ItemRoute.matches("", ItemResource.EMPTY));
        // A "#" string that is not a valid tag matches nothing.
        assertFalse(ItemRoute.matches("#not a tag", stick));
    }
}
