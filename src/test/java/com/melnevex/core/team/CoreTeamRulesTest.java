/*
 * Exercises Teams with two random player UUIDs: creating a team, inviting with a millisecond
 * timestamp, accepting, leaving and refused actions. Refusals are read through the code of the
 * returned result. It also round-trips a Team through its codec in JSON, and parses colours with
 * TeamColors. Each test builds its own Teams, so no state is shared between them.
 */
package com.melnevex.core.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The rules team actions keep, and the team's saved form. */
class CoreTeamRulesTest {
    private final UUID lead = UUID.randomUUID();
    private final UUID mate = UUID.randomUUID();

    /**
     * Creates the team with lead as its founder and fails at once, printing the result, if
     * creation is refused.
     */
    private int team(Teams teams) {
        TeamResult made = teams.create(lead, "Ada", "Lamplighters", -1);
        assertTrue(made.ok(), made.toString());
        return made.team();
    }

    @Test
    void inviteAcceptAndTrust() {
        Teams teams = new Teams();
        int id = team(teams);
        assertTrue(teams.invite(lead, id, mate, "Bo", TeamRole.MEMBER, 0L).ok());
        assertTrue(teams.accept(mate, "Bo", id, 1L).ok());
        assertTrue(teams.shareTeam(lead, mate, TeamRole.MEMBER));
        // Two members of the same team have friendly fire off by default.
        assertFalse(teams.friendlyFire(lead, mate));
    }

    @Test
    void expiredInviteAndMemberRefusals() {
        Teams teams = new Teams();
        int id = team(teams);
        teams.invite(lead, id, mate, "Bo", TeamRole.GUEST, 0L);
        // Accepting exactly LIFETIME_MILLIS after an invite made at 0 is already too late.
        assertEquals("no_invite", teams.accept(mate, "Bo", id, TeamInvite.LIFETIME_MILLIS).code());
        teams.invite(lead, id, mate, "Bo", TeamRole.GUEST, 0L);
        teams.accept(mate, "Bo", id, 1L);
        // Bo joined as a guest, and a guest may neither change friendly fire nor disband.
        assertEquals("not_allowed", teams.setFriendlyFire(mate, id, true).code());
        assertEquals("not_allowed", teams.disband(mate, id).code());
        // " lamplighters " still clashes with "Lamplighters", so names are compared ignoring case
        // and surrounding spaces.
        assertEquals("name_taken", teams.create(mate, "Bo", " lamplighters ", -1).code());
    }

    @Test
    void leaderLeavingHandsTheLeadOn() {
        Teams teams = new Teams();
        int id = team(teams);
        teams.invite(lead, id, mate, "Bo", TeamRole.MEMBER, 0L);
        teams.accept(mate, "Bo", id, 1L);
        assertTrue(teams.leave(lead, id).ok());
        // When the leader leaves, the lead passes to the remaining member.
        assertEquals(TeamRole.LEADER, teams.team(id).orElseThrow().role(mate).orElseThrow());
        assertTrue(teams.leave(mate, id).ok());
        // Once the last member leaves, the team no longer exists.
        assertTrue(teams.team(id).isEmpty());
    }

    @Test
    void teamCodecRoundTrip() {
        // Colour 0x123456 and friendly fire on; the codec must keep names, roles and the flag.
        Team team = new Team(7, "Night Watch", 0x123456,
                List.of(new TeamMember(lead, "Ada", TeamRole.LEADER), new TeamMember(mate, "Bo", TeamRole.GUEST)), true);
        var json = Team.CODEC.encodeStart(JsonOps.INSTANCE, team).getOrThrow();
        Team back = Team.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals("Night Watch", back.name());
        assertEquals(TeamRole.GUEST, back.role(mate).orElseThrow());
        assertTrue(back.friendlyFire());
    }

    @Test
    void colorsParseNamesAndHex() {
        // Colour names are accepted capitalised.
        assertEquals(0x3FD8B0, TeamColors.parse("Teal").getAsInt());
        assertEquals(0xA0B1C2, TeamColors.parse("a0b1c2").getAsInt());
        // A command word cannot carry '#', so the hex form is the bare one.
        assertTrue(TeamColors.parse("#a0b1c2").isEmpty());
        assertTrue(TeamColors.parse("chartreuse").isEmpty());
    }
}
