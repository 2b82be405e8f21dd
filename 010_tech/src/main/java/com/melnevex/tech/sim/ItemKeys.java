package com.melnevex.tech.sim;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The factory model's names for items: an item's registry id is its key. Stacks are made back
 * from keys with their count; keys the registry no longer knows read as empty stacks.
 */
public final class ItemKeys {

    /**
     * Cache of key to item, filled on first lookup and kept for the life of this object; each key
     * string is parsed and looked up once.
     */
    private final Map<String, Item> items = new HashMap<>();

    /** The key of a stack's item, e.g. {@code minecraft:iron_ingot}. */
    public String key(ItemStack stack) {
        // The registry id in namespace:path form, the same string that item() parses back.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** The item a key names, resolved once. */
    public Item item(String key) {
        return items.computeIfAbsent(key, k -> BuiltInRegistries.ITEM.getValue(Identifier.parse(k)));
    }

    /** A stack of {@code count} of the keyed item. */
    public ItemStack stack(String key, int count) {
        // A zero or negative count gives the shared empty stack, so no stack with a non-positive
        // count is ever built.
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(item(key), count);
    }
}
