/*
 * Registers a translatable information page for the Wind Vane item with JEI. JEI finds the class
 * through the JeiPlugin annotation, identifies it by the fixed UID and calls registerRecipes to
 * attach the text from a language key.
 */
package com.melnevex.environment.integration.jei;

import com.melnevex.environment.WindVane;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * JEI <b>information page</b> for the Wind Vane.
 */
@JeiPlugin
public final class WindVaneJeiPlugin implements IModPlugin {
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_environment", "jei_wind_vane");

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addIngredientInfo(WindVane.item(),
                Component.translatable("jei.melnevex_environment.wind_vane_info"));
    }
}
