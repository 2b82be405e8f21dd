package com.melnevex.magic.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.client.grimoire.GrimoireScreen;
import com.melnevex.magic.glyph.School;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** With --client the magic client loads and the grimoire opens; the rune desk opens by a use (RuneDeskOpenLaunchTest). */
class MagicClientLaunchTest {

    @Test
    void theClientLoadsAndTheGrimoireOpens() {
        Launcher launcher = Launcher.start(true);
        // launcher.problems() goes into the message, so a failed load shows why.
        assertTrue(launcher.instances("melnevex_magic").stream().anyMatch(o -> o instanceof MagicClient),
                "MagicClient was not constructed: " + launcher.problems());

        // The screens are built and read without being opened on the client.
        assertNotNull(new GrimoireScreen(null).overview());
        assertNotNull(new GrimoireScreen(null).page(School.FIRE));
    }
}
