/*
 * Parses a 5 by 2 shaped recipe from JSON through the mod's serializer codec and registers it with
 * the server's recipe manager. It then places a workshop and opens its menu by using the block.
 * Items are written straight into the workshop's slots, and the result slot is expected to update
 * after each write. Shift-clicking the result must move two buckets to the player, take one item
 * from each input, and leave the result empty once the stick is gone.
 */
package com.melnevex.tech.workshop;

import com.melnevex.PlayerUse;
import com.google.gson.JsonParser;
import com.melnevex.tech.MelneVexTech;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static com.melnevex.tech.workshop.MachineWorkshopBlockEntity.RESULT_SLOT;
import static org.junit.jupiter.api.Assertions.*;

/** The machine workshop from the launcher's start: a 5 by 2 recipe read through the mod's serializer, crafted at the placed workshop's menu. */
class MachineWorkshopCraftLaunchTest {

    @Test
    void aFiveWideRecipeIsCraftedByShiftClickingTheResult() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        // codec() returns the serializer's map codec, and the second codec() turns it into a plain
        // Codec, which can parse the JSON tree and throw on any error.
        MachineWorkshopRecipe recipe = MelneVexTech.WORKSHOP_RECIPE_SERIALIZER.get().codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString("""
                {"pattern": ["IIIII", "  S  "], "key": {"I": ["minecraft:iron_ingot"], "S": ["minecraft:stick"]},
                 "result": {"id": "minecraft:bucket", "count": 2}}""")).getOrThrow();
        // Without this registration the workshop would have no recipe to match the grid against.
        level.getServer().getRecipeManager().add(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("melnevex_tech", "bucket")), recipe));

        BlockPos pos = new BlockPos(64, 70, 64);
        level.setBlock(pos, MelneVexTech.MACHINE_WORKSHOP.get().defaultBlockState(), 3);
        MachineWorkshopBlockEntity workshop = (MachineWorkshopBlockEntity) level.getBlockEntity(pos);
        PlayerUse.onTop(player, pos);
        MachineWorkshopMenu menu = (MachineWorkshopMenu) player.containerMenu;
        // Each of the five slots in the top row gets 2 iron, so a single craft leaves 1 in each.
        for (int slot = 0; slot < 5; slot++) workshop.setItem(slot, new ItemStack(Items.IRON_INGOT, 2));
        assertTrue(workshop.getItem(RESULT_SLOT).isEmpty(), "no stick, no bucket");
        // On a grid five wide, slot 7 is the second row's middle column (5 + 2), which is where
        // the pattern "  S  " puts the stick.
        workshop.setItem(7, new ItemStack(Items.STICK, 1));
        assertTrue(workshop.getItem(RESULT_SLOT).is(Items.BUCKET));

        // Only one stick is present, so the quick move can craft just once even though iron
        // remains.
        menu.quickMoveStack(player, RESULT_SLOT);
        assertEquals(2, player.getInventory().countItem(Items.BUCKET));
        assertEquals(1, workshop.getItem(0).getCount(), "one of each input used");
        assertTrue(workshop.getItem(7).isEmpty());
        assertTrue(workshop.getItem(RESULT_SLOT).isEmpty(), "the stick is gone, so no second bucket");
        player.closeContainer();
    }
}
