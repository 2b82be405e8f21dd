package com.melnevex.magic.client.desk;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.environment.Reading;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.client.MagicMoments;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.spell.Spell;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The place the desk payload names reaches the desk: its cost read-off is the spell's price there. */
class DeskPlacePriceLaunchTest {

    @Test
    void theDeskPricesTheDraftAtTheDesksPlace() {
        var player = Launcher.start(true).player();
        Place cold = new Place(Reading.Medium.AIR, 0.8, -34, 0.17, 0, 1900, false, false, -34, -1, -34, -1, -1, 0);
        Spell spell = new Spell(List.of(CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get()),
                RuneDeskMenu.triggers(ItemStack.EMPTY)[0]);
        String there = cost(SpellPrice.of(player, spell, cold).estimate());
        assertNotEquals(cost(SpellPrice.of(player, spell, Place.STANDARD).estimate()), there, "the place changes nothing");

        MagicMoments.deskPlace(cold);
        RuneDeskScreen desk = new RuneDeskScreen(new RuneDeskMenu(8, player.getInventory()), player.getInventory(),
                Component.translatable("block.melnevex_magic.rune_desk"))
                .showing(School.FIRE).draft(CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get());
        try {
            Minecraft.getInstance().gui.setScreen(desk);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(desk.width, desk.height);
            desk.drawForeground(g, 0, 0);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            assertTrue(drawn.contains(there), "no cost " + there + " in " + drawn);
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
            MagicMoments.deskPlace(Place.STANDARD);
        }
    }

    private static String cost(double tuft) {
        return String.format(Locale.ROOT, "%.0f", tuft);
    }
}
