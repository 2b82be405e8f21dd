// Stand-in for Minecraft's net.minecraft.world.item.Items: vanilla items the project names, registered as plain items.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Every item here is a plain Item with default properties. Block items are not BlockItems and are
 * not put in Item.BY_BLOCK. Buckets, potions, stews, bows and the bundle stack to 64 instead of
 * Minecraft's 1 or 16.
 */
public final class Items {
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = food("apple", 4, 2.4F, false);
    public static final Item BONE = register("bone");
    public static final Item BONE_BLOCK = register("bone_block");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item BOOK = register("book");
    public static final Item BOW = register("bow");
    public static final Item BROWN_MUSHROOM = register("brown_mushroom");
    public static final Item BUNDLE = register("bundle", properties -> new Item(properties.component(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS,
            new net.minecraft.world.item.component.BundleContents(java.util.List.of()))));
    public static final Item CAMPFIRE = register("campfire");
    public static final Item CANDLE = register("candle");
    public static final Item CAULDRON = register("cauldron");
    public static final Item CHARCOAL = register("charcoal");
    public static final Item COAL_BLOCK = register("coal_block");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item CROSSBOW = register("crossbow");
    public static final Item DANDELION = register("dandelion");
    public static final Item DIRT = register("dirt");
    public static final Item EMERALD = register("emerald");
    public static final Item FEATHER = register("feather");
    public static final Item GOAT_HORN = register("goat_horn");
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 9.6F, true);
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item MACE = register("mace");
    public static final Item MOSS_BLOCK = register("moss_block");
    public static final Item MUSHROOM_STEW = food("mushroom_stew", 6, 7.2F, false);
    public static final Item NAME_TAG = register("name_tag");
    public static final Item OXEYE_DAISY = register("oxeye_daisy");
    public static final Item PAPER = register("paper");
    public static final Item POPPY = register("poppy");
    public static final Item POTION = register("potion");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_GOLD = register("raw_gold");
    public static final Item RED_MUSHROOM = register("red_mushroom");
    public static final Item SHULKER_BOX = register("shulker_box");
    public static final Item SUGAR = register("sugar");
    public static final Item TRIDENT = register("trident");
    public static final Item GOLDEN_HELMET = armour("golden_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD);
    public static final Item GOLDEN_CHESTPLATE = armour("golden_chestplate", net.minecraft.world.entity.EquipmentSlot.CHEST);
    public static final Item GOLDEN_LEGGINGS = armour("golden_leggings", net.minecraft.world.entity.EquipmentSlot.LEGS);
    public static final Item LEATHER_BOOTS = armour("leather_boots", net.minecraft.world.entity.EquipmentSlot.FEET);
    public static final Item WATER_BUCKET = register("water_bucket");
    public static final Item COD = food("cod", 2, 0.4F, false);
    public static final Item SALMON = food("salmon", 2, 0.4F, false);
    public static final Item WHEAT = register("wheat");
    public static final Item FLINT = register("flint");
    public static final Item BREAD = food("bread", 5, 6.0F, false);
    public static final Item BUCKET = register("bucket");
    public static final Item CHEST = register("chest");
    public static final Item COAL = register("coal");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item HONEY_BOTTLE = food("honey_bottle", 6, 1.2F, false);
    public static final Item IRON_HELMET = armour("iron_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD);
    public static final Item MILK_BUCKET = register("milk_bucket");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item REDSTONE = register("redstone");
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.8F, false);
    public static final Item STICK = register("stick");
    public static final Item STONE = register("stone");
    public static final Item TORCH = register("torch");
    public static final Item RABBIT = food("rabbit", 3, 1.8F, false);
    public static final Item CARROT = food("carrot", 3, 3.6F, false);
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item HAY_BLOCK = register("hay_block");
    public static final Item LEATHER = register("leather");
    public static final Item COMPASS = register("compass");
    public static final Item MAP = register("map");
    public static final Item STRING = register("string");
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F, false);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 12.8F, false);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 6.0F, false);
    public static final Item RABBIT_STEW = food("rabbit_stew", 10, 12.0F, false);
    public static final Item BEETROOT_SOUP = food("beetroot_soup", 6, 7.2F, false);
    public static final Item SUSPICIOUS_STEW = food("suspicious_stew", 6, 7.2F, true);
    /** The game's own item tags the project reads (and NeoForge's c: ones), with those of their items the stand-in has. */
    static {
        // Tags are bound in code for four items only, so COALS holds just coal and charcoal,
        // CANDLES just the plain candle, and the c: gold-ingot tag just the gold ingot; Minecraft
        // fills tags from data packs.
        for (var bound : java.util.Map.of(COAL, net.minecraft.tags.ItemTags.COALS, CHARCOAL, net.minecraft.tags.ItemTags.COALS, CANDLE, net.minecraft.tags.ItemTags.CANDLES,
                GOLD_INGOT, net.neoforged.neoforge.common.Tags.Items.INGOTS_GOLD).entrySet()) {
            net.minecraft.core.Holder.Reference<Item> holder = (net.minecraft.core.Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(bound.getKey());
            holder.bindTags(java.util.stream.Stream.concat(holder.tags(), java.util.stream.Stream.of(bound.getValue())).toList());
        }
    }
    private Items() {}

    /**
     * Registered after all the others, whereas Minecraft registers air first.
     */
    public static final Item AIR = register("air");

    /** Registers a plain vanilla item under minecraft:NAME. */
    public static Item register(String name) {
        return register(name, Item::new);
    }

    /** Registers a vanilla food under minecraft:NAME, with its nutrition and saturation. */
    private static Item food(String name, int nutrition, float saturation, boolean canAlwaysEat) {
        // Adds only the FOOD component; Minecraft's foods also carry a consumable component, and
        // the golden apple its effects.
        return register(name, properties -> new Item(properties.component(net.minecraft.core.component.DataComponents.FOOD,
            new net.minecraft.world.food.FoodProperties(nutrition, saturation, canAlwaysEat))));
    }

    /** Registers a vanilla piece of armour under minecraft:NAME, worn in {@code slot}. */
    private static Item armour(String name, net.minecraft.world.entity.EquipmentSlot slot) {
        // Only an equippable component; Minecraft's armour also gets durability, armour attributes
        // and an equipment asset.
        return register(name, properties -> new Item(properties.component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
            net.minecraft.world.item.equipment.Equippable.builder(slot).build())));
    }

    public static <T extends Item> T register(String name, Function<Item.Properties, T> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        T item = factory.apply(new Item.Properties().setId(key));
        BuiltInRegistries.lookup(Registries.ITEM).register(key, item);
        return item;
    }
}
