package com.melnevex.magic.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.client.desk.RuneDeskScreen;
import com.melnevex.magic.client.grimoire.GrimoireScreen;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.fire.FireGlyphs;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** With --client the magic client loads, and the rune desk and grimoire screens open. */
class MagicClientLaunchTest {

    @Test
    void theDeskAndTheGrimoireOpenOnTheClient() {
        Launcher launcher = Launcher.start(true);
        assertTrue(launcher.instances("melnevex_magic").stream().anyMatch(o -> o instanceof MagicClient),
                "MagicClient was not constructed: " + launcher.problems());

        var player = launcher.player();
        RuneDeskScreen desk = new RuneDeskScreen(new RuneDeskMenu(7, player.getInventory()), player.getInventory(),
                Component.translatable("block.melnevex_magic.rune_desk"))
                .showing(School.FIRE)
                .draft(CommonGlyphs.BOLT.get(), FireGlyphs.KINDLE.get());
        assertNotNull(desk);
        assertNotNull(new GrimoireScreen(null).overview());
        assertNotNull(new GrimoireScreen(null).page(School.FIRE));
    }
}
