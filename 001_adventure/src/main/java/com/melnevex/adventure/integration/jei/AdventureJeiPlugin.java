/*
 * Registers a JEI plugin that attaches translatable info pages to this mod's gear items, creature
 * spawn eggs and creature items. JEI identifies the plugin by its UID and calls registerRecipes,
 * which walks the three registries from GearContent, Creatures and CreatureItems in turn. Only
 * creature items are filtered by whether their translation exists.
 */
package com.melnevex.adventure.integration.jei;

import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearItem;

import java.util.Locale;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Adds JEI info descriptions for gear, creature eggs and creature items. */
@JeiPlugin
public final class AdventureJeiPlugin implements IModPlugin {

    /**
     * Fixed identifier that getPluginUid hands back on every call.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_adventure", "jei");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(final IRecipeRegistration registration) {
        for (final var item : GearContent.all()) {
            final GearItem gear = item.get();
            final String kind = gear.kind().name().toLowerCase(Locale.ROOT);
            // Legendary gear shares one info key whatever its kind; other pieces use their kind,
            // so a RING looks up "jei.melnevex_adventure.ring_info".
            registration.addIngredientInfo(gear,
                    Component.translatable(gear.legendary()
                            ? "jei.melnevex_adventure.legendary_info"
                            : "jei.melnevex_adventure." + kind + "_info"));
        }
        // Info for each creature's egg.
        for (final Creature<?> creature : Creatures.all()) {
            // Every creature's egg gets info unconditionally, keyed by creature id, even if no
            // translation exists.
            registration.addIngredientInfo(creature.egg(), Component
                    .translatable("creature.melnevex_adventure." + creature.id() + ".info"));
        }
        // Creature items get info only where a translation exists, looked up
        // under the item's registry path.
        for (final var item : CreatureItems.all()) {
            final String key = "creature.melnevex_adventure.item."
                    + item.getId().getPath() + ".info";
            // Items whose key is absent from the loaded language are skipped.
            if (Language.getInstance().has(key)) {
                registration.addIngredientInfo(item.get(), Component.translatable(key));
            }
        }
    }
}
