package com.melnevex.tech.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * One item-route rule: move items from endpoint {@code from} to endpoint
 * {@code to}. An empty {@code filter} matches every item; otherwise it is an
 * item id or a {@code #tag}. {@code perSecond} is the budget, in items;
 * {@code id} identifies the route.
 */
public record ItemRoute(int id, String from, String to, String filter, int perSecond) {
    /**
     * Missing filter reads as empty, which matches every item.
     */
    public static final Codec<ItemRoute> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(ItemRoute::id),
            Codec.STRING.fieldOf("from").forGetter(ItemRoute::from),
            Codec.STRING.fieldOf("to").forGetter(ItemRoute::to),
            Codec.STRING.optionalFieldOf("filter", "").forGetter(ItemRoute::filter),
            Codec.INT.fieldOf("per_second").forGetter(ItemRoute::perSecond)).apply(i, ItemRoute::new));

    /** Whether {@code resource} matches this route's filter. */
    public boolean accepts(ItemResource resource) {
        return matches(filter, resource);
    }

    /**
     * Whether {@code itemResource} matches {@code filter}. An empty resource
     * never matches. Filter forms:
     * <ul>
     *   <li>empty - matches everything</li>
     *   <li>{@code #namespace:tag} - any item carrying that tag</li>
     *   <li>{@code namespace:item} - that exact item</li>
     * </ul>
     */
    public static boolean matches(String filter, ItemResource itemResource) {
        if (itemResource.isEmpty()) return false;
        // A null or whitespace-only filter matches all items, but only once the resource is
        // non-empty.
        if (filter == null || filter.isBlank()) return true;
        ItemStack  stack = itemResource.toStack();
        if (filter.startsWith("#")) {
            // A malformed tag id never matches rather than throwing.
            Identifier tag = Identifier.tryParse(filter.substring(1));
            return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
        }
        // exact item: unknown ids resolve to the registry default, so the
        // resolved item's key must round-trip to the filter.
        Identifier      id   = Identifier.tryParse(filter);
        if (id == null) return false;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // The key check rejects ids that fell back to the registry default, so a typo in the
        // filter cannot match that default item.
        return stack.is(item) && !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(item).equals(id);
    }
}
