// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: only what this project calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Minecraft also has hotbar, search and inventory tabs, and gives each tab an icon and its items;
 * here each tab gets only a title, and a key already registered is skipped.
 */
public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = key("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = key("op_blocks");

    private static final List<ResourceKey<CreativeModeTab>> VANILLA = List.of(BUILDING_BLOCKS, COLORED_BLOCKS, NATURAL_BLOCKS,
        FUNCTIONAL_BLOCKS, REDSTONE_BLOCKS, TOOLS_AND_UTILITIES, COMBAT, FOOD_AND_DRINKS, INGREDIENTS, SPAWN_EGGS, OP_BLOCKS);

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla tabs (empty, titled itemGroup.NAME) in the tab registry. */
    public static void bootstrap(Registry<CreativeModeTab> registry) {
        for (ResourceKey<CreativeModeTab> key : VANILLA) {
            if (!registry.containsKey(key.identifier())) {
                ((MappedRegistry<CreativeModeTab>) registry).register(key, CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + key.identifier().getPath())).build());
            }
        }
    }
}
