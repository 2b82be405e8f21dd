/*
 * Runs the core's chat commands through the launcher as its player and checks the text they
 * return. For teams it also reads the server's team store after each command, following one team
 * through creation, rename, friendly fire, colour and disband. Each test starts the launcher
 * itself.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.team.Teams;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The core's commands, run as the launcher's player. */
class CoreCommandsLaunchTest {

    @Test
    void melnevexInfoNamesTheCore() {
        Launcher launcher = Launcher.start(false);
        // Passes if the core's display name appears anywhere in the reply.
        assertTrue(launcher.run("melnevex info").contains("Hard Hoof: Core"));
    }

    @Test
    void melnevexTimeTellsTheClock() {
        Launcher launcher = Launcher.start(false);
        String said = launcher.run("melnevex time");
        // No language file has the key: it prints with the time and day the command computed.
        assertTrue(said.matches("commands\\.melnevex_core\\.time\\.everywhere \\[\\d\\d:\\d\\d, \\d+]"), said);
    }

    @Test
    void teamsCreateRenameAndDisband() {
        Launcher launcher = Launcher.start(false);
        // A name with a space works unquoted as the last argument, and the creator counts as the
        // team's one member, so its size is 1.
        launcher.run("teams create Lantern Crew");
        Teams teams = Teams.get(launcher.server());
        assertEquals(1, teams.named("Lantern Crew").map(t -> t.size()).orElse(0));
        // A multi-word name in the middle of the command has to be quoted.
        launcher.run("teams rename \"Lantern Crew\" Night Watch");
        assertTrue(teams.named("Night Watch").isPresent());
        launcher.run("teams friendlyfire \"Night Watch\" on");
        assertTrue(teams.named("Night Watch").orElseThrow().friendlyFire());
        launcher.run("teams color \"Night Watch\" a0b1c2");
        // The hex text a0b1c2 must be stored as the matching int colour.
        assertEquals(0xA0B1C2, teams.named("Night Watch").orElseThrow().color());
        launcher.run("teams disband Night Watch");
        assertTrue(teams.named("Night Watch").isEmpty());
    }
}
