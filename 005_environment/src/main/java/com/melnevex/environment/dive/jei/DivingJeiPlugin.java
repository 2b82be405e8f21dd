/*
 * Adds a JEI information page for each item that Diving.items() returns, with the page text taken
 * from a translation key built from the item's registry path. JEI finds the plugin through its
 * annotation, tells it apart from other plugins by UID, and calls registerRecipes to collect the
 * pages.
 */
package com.melnevex.environment.dive.jei;

import com.melnevex.environment.dive.Diving;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/** Info pages for the diving items, in the JEI recipe view. */
@JeiPlugin
public final class DivingJeiPlugin implements IModPlugin {
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_environment", "diving");

    @Override
    public Identifier getPluginUid() { return UID; }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        for (DeferredItem<? extends Item> item : Diving.items()) {
            // Each item gets its own info page, keyed by its registry path.
            String path = BuiltInRegistries.ITEM.getKey(item.get()).getPath();
            // For an item registered under the path mask, the key would be
            // jei.melnevex_environment.mask_info; an item whose key is missing from the language
            // files shows the raw key.
            registration.addIngredientInfo((ItemLike) item.get(),
                    Component.translatable("jei.melnevex_environment." + path + "_info"));
        }
    }
}
