/*
 * Registers creature items other than spawn eggs through Creatures.ITEMS as static fields: an owl
 * pellet and two water buckets that carry a mob. The fields register when the class loads, which
 * init() triggers, and all() lists the three holders. Each bucket's factory calls type() on its
 * creature only when the item is built, so those entity types must be registered by then.
 */
package com.melnevex.adventure.creature;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.registries.DeferredItem;

/** Extra creature items; spawn eggs are registered with each {@link Creature}. */
public final class CreatureItems {
    public static final DeferredItem<Item> OWL_PELLET =
            Creatures.ITEMS.registerSimpleItem("owl_pellet");

    /** Bucket holding a seabunny. */
    public static final DeferredItem<MobBucketItem> SEABUNNY_BUCKET =
            Creatures.ITEMS.registerItem(
                    "seabunny_bucket",
                    p -> new MobBucketItem(Creatures.SEABUNNY.type(), Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH, p),
                    p -> p.stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY));

    /** Bucket holding a blobfish. */
    public static final DeferredItem<MobBucketItem> BLOBFISH_BUCKET =
            Creatures.ITEMS.registerItem(
                    "blobfish_bucket",
                    p -> new MobBucketItem(Creatures.BLOBFISH.type(), Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH, p),
                    p -> p.stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY));

    /**
     * Returns a fixed list of these three items; spawn eggs are not included.
     */
    public static List<DeferredItem<? extends Item>> all() {
        return List.of(OWL_PELLET, SEABUNNY_BUCKET, BLOBFISH_BUCKET);
    }

    /** No-op; calling it loads the class and its registrations. */
    static void init() {}

    private CreatureItems() {}
}
