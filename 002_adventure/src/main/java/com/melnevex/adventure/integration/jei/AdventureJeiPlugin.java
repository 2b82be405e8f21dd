/*
 * Adds JEI information pages, passing only translation keys so the text comes from the language
 * files. Each gear item gets a page picked by its legendary flag or its kind. Four fixed magic
 * items get one key each, and each creature's egg gets a key built from the creature's id.
 */
package com.melnevex.adventure.integration.jei;

import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.magic.MagicContent;

import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * JEI integration: adds an information page to each gear piece, the magic items and every
 * creature egg.
 */
@JeiPlugin
public final class AdventureJeiPlugin implements IModPlugin {

    /**
     * Identifies this plugin to JEI through getPluginUid.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_adventure", "jei");

    @Override
    public Identifier getPluginUid() { return UID; }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Every gear entry gets exactly one page; legendary pieces share a single key whatever
        // their kind.
        for (DeferredItem<GearItem> item : GearContent.all()) {
            GearItem gear = item.get();
            // Locale.ROOT keeps the key independent of the system language, so a kind constant
            // FOO_BAR always gives "jei.melnevex_adventure.foo_bar_info" and never a
            // locale-specific lower-casing.
            String kind = gear.kind().name().toLowerCase(Locale.ROOT);
            registration.addIngredientInfo(gear, Component.translatable(
                    gear.legendary() ? "jei.melnevex_adventure.legendary_info"
                                     : "jei.melnevex_adventure." + kind + "_info"));
        }
        // These four items have fixed keys, so each needs its own translation entry.
        registration.addIngredientInfo(MagicContent.RUNE_DESK_ITEM.get(),
                Component.translatable("jei.melnevex_adventure.rune_desk_info"));
        registration.addIngredientInfo(MagicContent.TUFT_SHARD.get(),
                Component.translatable("jei.melnevex_adventure.tuft_shard_info"));
        registration.addIngredientInfo(MagicContent.TUFT_WAND.get(),
                Component.translatable("jei.melnevex_adventure.tuft_wand_info"));
        registration.addIngredientInfo(MagicContent.SPELL_SCROLL.get(),
                Component.translatable("jei.melnevex_adventure.spell_scroll_info"));
        // Each creature's egg gets a line on how to obtain it.
        for (Creature<?> creature : Creatures.all()) {
            // Needs a "creature.melnevex_adventure.<id>.info" translation for every registered
            // creature.
            registration.addIngredientInfo(creature.egg(),
                    Component.translatable("creature.melnevex_adventure." + creature.id() + ".info"));
        }
    }
}
