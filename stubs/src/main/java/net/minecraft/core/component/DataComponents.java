// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what this project calls.
package net.minecraft.core.component;

/**
 * Unlike the game's, these types are built without a codec and are not registered under any name.
 */
public class DataComponents {
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.<net.minecraft.network.chat.Component>builder().build();
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = DataComponentType.<net.minecraft.world.food.FoodProperties>builder().build();
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.<net.minecraft.world.item.alchemy.PotionContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = DataComponentType.<net.minecraft.world.item.component.Consumable>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.<net.minecraft.world.item.component.ItemContainerContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = DataComponentType.<net.minecraft.world.item.component.BundleContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = DataComponentType.<net.minecraft.world.item.equipment.Equippable>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BUCKET_ENTITY_DATA = DataComponentType.<net.minecraft.world.item.component.CustomData>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = DataComponentType.<net.minecraft.world.item.component.ItemLore>builder().build();
    public static final DataComponentType<net.minecraft.world.item.DyeColor> DYE = DataComponentType.<net.minecraft.world.item.DyeColor>builder().build();
}
