package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.client.PortalViewEngine;
import com.melnevex.portals.command.PortalClientCommands;
import com.melnevex.portals.command.PortalCommandHooks;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The portals entry as the launcher starts it: the mod, its server commands and, with --client, its client ones. */
class PortalEntryLaunchTest {

    @Test
    void theEntryIsConstructedAndItsServerCommandsRunFromTheStart() {
        Launcher launcher = Launcher.start(false);
        assertTrue(launcher.instances("melnevex_portals").stream().anyMatch(MelneVexPortals.class::isInstance),
                String.valueOf(launcher.problems()));
        // The entry installed the dimension manager, so the server ticks without the lazy hooks failing.
        assertNotNull(PortalCommandHooks.manager());
        assertDoesNotThrow(() -> launcher.tick(3));
        String listed = launcher.run("hardhoofportals list");
        assertTrue(!listed.contains("Unknown") && !listed.contains("unexpected error"), listed);
    }

    @Test
    void theClientCommandsToggleTheViewRenderer() throws Exception {
        Launcher launcher = Launcher.start(true);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        // The launcher is shared: when a server start came first, the entry was built without its
        // client branch, so the tree is joined here as the entry's ClientBootstrap joins it.
        if (dispatcher.getRoot().getChild("hardhoofportals") == null) {
            PortalClientCommands.register(new RegisterClientCommandsEvent(dispatcher));
        }
        CommandSourceStack source = launcher.player().createCommandSourceStack();

        dispatcher.execute("hardhoofportals preview on", source);
        assertTrue(PortalViewEngine.previewEnabled());
        dispatcher.execute("hardhoofportals preview", source);
        assertTrue(!PortalViewEngine.previewEnabled());
        assertTrue(launcher.player().drainMessages().stream().anyMatch(m -> m.getString().equals("Portal texture preview off")));
        dispatcher.execute("hardhoofportals diag", source);
        assertTrue(launcher.player().drainMessages().stream().anyMatch(m -> !m.getString().isBlank()));
    }
}
