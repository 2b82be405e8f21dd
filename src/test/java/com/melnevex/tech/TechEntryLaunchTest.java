/*
 * The first test starts the launcher and checks the tech mod's version, its display name, and that
 * no reported launch problem names the mod. The second test calls the JEI and Jade plugins with
 * stub registrations that only record what they receive. It then checks the recorded recipe pages,
 * ingredient info and block classes.
 */
package com.melnevex.tech;

import com.melnevex.tech.electricity.CoalGeneratorBlock;
import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.integration.jade.MelneVexJadePlugin;
import com.melnevex.tech.integration.jei.MelneVexJeiPlugin;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.machine.CoalMetalFormerBlock;
import com.melnevex.tech.machine.FormingRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.Launcher;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The tech mod's entry from the launcher's start: its mods file, and what its JEI and Jade plugins register. */
class TechEntryLaunchTest {

    @Test
    void modsFileNamesTheTechMod() {
        Launcher launcher = Launcher.start(false);
        var info = launcher.mod(MelneVexTech.MOD_ID).getModInfo();
        assertEquals("1.0.0", info.getVersion().toString());
        assertEquals("Hard Hoof: Tech", info.getDisplayName());
        // The assertion message lists every launch problem, so any failure shows what went wrong.
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains(MelneVexTech.MOD_ID)), launcher.problems().toString());
    }

    @Test
    void pluginsRegisterTheMachinesPagesAndProviders() {
        Launcher.start(true);
        Map<IRecipeType<?>, List<?>> pages = new HashMap<>();
        List<Item> info = new ArrayList<>();
        new MelneVexJeiPlugin().registerRecipes(new IRecipeRegistration() {
            // Stores each recipe list by its type, so a second call for the same type would
            // replace the first.
            @Override public <T> void addRecipes(IRecipeType<T> type, List<T> recipes) { pages.put(type, recipes); }
            // The info text is ignored. Only the item it belongs to is recorded.
            @Override public void addIngredientInfo(ItemLike item, Component... text) { info.add(item.asItem()); }
        });
        assertEquals(List.of(FormingRecipe.values()), pages.get(MelneVexJeiPlugin.FORMING));
        // There is one page for each blueprint plus one more for etchant.
        assertEquals(Blueprint.all().size() + 1, pages.get(MelneVexJeiPlugin.ELECTRONICS_LAB).size(), "a page a blueprint, and etchant");
        assertTrue(info.contains(LogisticsContent.ASSEMBLER_1.get().asItem()));

        List<Class<?>> shown = new ArrayList<>();
        new MelneVexJadePlugin().registerClient(new IWailaClientRegistration() {
            @Override public void registerBlockComponent(IBlockComponentProvider p, Class<? extends Block> block) { shown.add(block); }
            // Entity providers are accepted and ignored, since only block classes are checked.
            @Override public void registerEntityComponent(IEntityComponentProvider p, Class<? extends Entity> entity) {}
        });
        // The recorded block classes must include at least these two. The message lists everything
        // that was registered.
        assertTrue(shown.containsAll(List.of(CoalGeneratorBlock.class, CoalMetalFormerBlock.class)), shown.toString());
    }
}
