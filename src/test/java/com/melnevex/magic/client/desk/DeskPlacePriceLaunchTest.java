/*
 * Checks that the rune desk screen prices a draft at the desk's place. A magma block is set beside
 * a desk near the player, and the spell's estimate at the player's place must differ from its
 * estimate at the standard place. The player then uses the desk, and its drawn foreground must
 * contain that cost as text. The finally block closes the menu and screen, resets the client's
 * desk place to standard, and removes both blocks.
 */
package com.melnevex.magic.client.desk;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.magic.MagicContent;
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
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The place the desk payload names as the player opens the desk reaches its screen: its cost read-off is the spell's price there. */
class DeskPlacePriceLaunchTest {

    @Test
    void theDeskPricesTheDraftAtTheDesksPlace() {
        var player = Launcher.start(true).player();
        Spell spell = new Spell(List.of(CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get()),
                RuneDeskMenu.triggers(ItemStack.EMPTY)[0]);
        // A desk beside a magma block, a heat the fire glyph draws on, within the player's reach.
        BlockPos magma = BlockPos.containing(player.getEyePosition()).offset(0, 2, -3), at = magma.east();
        player.level().setBlockAndUpdate(magma, Blocks.MAGMA_BLOCK.defaultBlockState());
        player.level().setBlockAndUpdate(at, MagicContent.RUNE_DESK.get().defaultBlockState());
        try {
            // The expected text is rounded by cost() because the screen's output is compared as
            // strings, not numbers.
            String there = cost(SpellPrice.of(player, spell, Place.of(player.level(), player)).estimate());
            // Without this check the screen test could pass even if the screen priced at the
            // standard place.
            assertNotEquals(cost(SpellPrice.of(player, spell, Place.STANDARD).estimate()), there, "the place changes nothing");

            PlayerUse.onTop(player, at);
            RuneDeskScreen desk = assertInstanceOf(RuneDeskScreen.class, Minecraft.getInstance().screen)
                    .showing(School.FIRE).draft(CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get());
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(desk.width, desk.height);
            desk.drawForeground(g, 0, 0);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            assertTrue(drawn.contains(there), "no cost " + there + " in " + drawn);
        } finally {
            player.closeContainer();
            Minecraft.getInstance().setScreen(null);
            // Resets the desk place held on the client so later tests do not inherit the
            // magma-side place.
            MagicMoments.deskPlace(Place.STANDARD);
            player.level().removeBlock(at, false);
            player.level().removeBlock(magma, false);
        }
    }

    /**
     * Formats with no decimals under Locale.ROOT, so the digits do not depend on the default
     * locale; %.0f rounds half up, so 12.5 gives 13 and 12.4 gives 12.
     */
    private static String cost(double tuft) {
        return String.format(Locale.ROOT, "%.0f", tuft);
    }
}
