package com.melnevex.magic.school.voids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.spell.Spell;

import java.util.List;

import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The hold glyph cast on oneself opens the void hold: its nine slots over the player's inventory, which refuse a shulker box. */
class HoldOpenLaunchTest {

    @Test
    void castingTheHoldOnOneselfOpensItsNineSlotsAboveTheInventory() {
        var player = Launcher.start(false).player();
        // A full tuft keeps the cast from being refused for its cost.
        Tuft.fill(player);
        try {
            assertTrue(SpellCaster.cast(player, Spell.of(Spell.Trigger.CAST, CommonGlyphs.SELF.get(), VoidGlyphs.HOLD.get()), null, true));
            ChestMenu hold = assertInstanceOf(ChestMenu.class, player.containerMenu);
            // The hold's own slots come first, then the 36 player inventory slots.
            assertEquals(TheHold.SLOTS + 36, hold.slots.size());
            // What goes in a hold slot is kept with the player; the slots after it are the inventory's.
            hold.slots.get(0).set(new ItemStack(Items.PAPER, 3));
            // Setting a menu slot writes through to the hold kept with the player.
            assertEquals(3, TheHold.items(player).get(0).getCount());
            assertFalse(hold.slots.get(1).mayPlace(new ItemStack(Items.SHULKER_BOX)), "a shulker box went into the hold");
            // The slot right after the hold's slots is backed by the player's own inventory,
            // compared by identity.
            assertTrue(hold.slots.get(TheHold.SLOTS).container == player.getInventory());
        } finally {
            player.closeContainer();
            // The hold is emptied so that the paper does not carry into other tests.
            TheHold.set(player, List.of());
        }
    }
}
