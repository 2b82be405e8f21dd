/*
 * Clears the player's grimoire, fills tuft and casts a bolt-and-kindle spell on the server. The
 * server grimoire must then have met Fire, and the client player's grimoire state must equal the
 * server's. The grimoire is opened through its radial-menu entry and drawn into an extractor, and
 * Fire's translated name must appear among the texts. The finally block clears the screen and
 * restores the saved grimoire.
 */
package com.melnevex.magic.client.grimoire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.spell.Spell;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** What a cast teaches the server's grimoire reaches the client's copy of the player: the grimoire screen lists the school. */
class GrimoireSyncLaunchTest {

    @Test
    void aFireCastOnTheServerShowsInTheClientsGrimoire() {
        var player = Launcher.start(true).player();
        Minecraft mc = Minecraft.getInstance();
        GrimoireState before = Grimoire.of(player).state();
        // Starting from an empty grimoire means meeting Fire can only come from this cast.
        Grimoire.of(player).set(GrimoireState.EMPTY);
        Tuft.fill(player);
        try {
            assertTrue(SpellCaster.cast(player, Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get()), null, true));
            assertTrue(Grimoire.of(player).met(School.FIRE), "the cast taught the server's grimoire nothing");
            assertEquals(Grimoire.of(player).state(), Grimoire.of(mc.player).state());

            // Opens the screen as the radial menu would, by the entry's id; orElseThrow fails the
            // test if no such entry exists.
            RadialMenu.entries().stream().filter(e -> e.id().equals("melnevex_magic:grimoire")).findFirst().orElseThrow().open().accept(null);
            GrimoireScreen screen = assertInstanceOf(GrimoireScreen.class, mc.screen);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
            screen.extractRenderState(g, 0, 0, 0f);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            assertTrue(drawn.contains(Component.translatable(School.FIRE.langKey()).getString()), "fire is not listed in " + drawn);
        } finally {
            mc.setScreen(null);
            Grimoire.of(player).set(before);
        }
    }
}
