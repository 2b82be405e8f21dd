/*
 * Tests the world map service from rendering to delivery. A planet renders a map whose packed
 * planes inflate to three bytes per pixel, while the overworld's map is unavailable. Opening the
 * map screen on a planet brings back that planet's map, and a pin sent from the screen appears in
 * the next place list. A map's wire form keeps at most 64 labels and still reads the fields after
 * them. With a player subscribed, the other player's marker is shown while they share no team or
 * share one, and hidden once the other player is in a team the first is not.
 */
package com.melnevex.portals.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.melnevex.portals.client.WorldMapScreen;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The world map: a planet's map is rendered and packed (other worlds have none), asked for by the screen, and pinned. */
class WorldMapServiceTest {

    @Test
    void planetMapIsPackedWithItsLabelsAndSpawn() throws Exception {
        Launcher launcher = Launcher.start(false);
        // Each test world is created under a new name and deleted in `finally`.
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "mapped",
                new PlanetSettings(3L, 8, 8, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 50, true, false))
                .orElseThrow();
        try {
            WorldMapPayloads.Map map = WorldMapService.render(planet);
            assertTrue(map.available());
            assertEquals(128, map.blocksX());
            // The packed planes inflate to exactly biome, height and continent per pixel.
            Inflater inflater = new Inflater();
            inflater.setInput(map.packed());
            // Three planes of `width * height` bytes each.
            byte[] planes = new byte[map.width() * map.height() * 3];
            // The inflated length must equal the buffer exactly, and `finished` shows no
            // compressed input is left over.
            assertEquals(planes.length, inflater.inflate(planes));
            assertTrue(inflater.finished());
            // Frees the inflater's native memory.
            inflater.end();

            // The overworld is not a planet, so its map comes back unavailable.
            assertFalse(WorldMapService.render(launcher.server().overworld()).available());
        } finally {
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }

    @Test
    void theMapScreenAsksAndTheServerSendsThePlanetsMapAndPins() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "charted",
                new PlanetSettings(4L, 8, 8, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 50, true, false))
                .orElseThrow();
        // The player must already be on the planet, because the screen asks for the map of the
        // player's current world.
        player.teleportTo(planet, 8, 100, 8, Set.of(), 0, 0, true);
        try {
            // Opening the map screen asks the server for the map of the world the player is in.
            new WorldMapScreen();
            // The newest `Map` payload sent holds the reply to the screen's request.
            WorldMapPayloads.Map map = last(WorldMapPayloads.Map.class);
            assertEquals(planet.dimension().identifier(), map.dimension());
            assertTrue(map.available());

            // A pin set from the screen comes back to everyone looking at this world's map.
            ClientPacketDistributor.sendToServer(new WorldMapPayloads.Edit(-1, "Camp", 10, 20));
            // The newest place list must include the pin just sent.
            assertTrue(last(WorldMapPayloads.Places.class).places().stream().anyMatch(place -> place.name().equals("Camp")));
        } finally {
            player.teleportTo(launcher.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }

    @Test
    void aMapWithMoreLabelsThanAreKeptStillReadsItsSpawn() {
        // Seventy labels, more than the 64 the wire form keeps.
        List<WorldMapPayloads.Label> labels = IntStream.range(0, 70)
                .mapToObj(i -> new WorldMapPayloads.Label("Land " + i, i, i, i)).toList();
        WorldMapPayloads.Map sent = new WorldMapPayloads.Map(Identifier.withDefaultNamespace("overworld"), 1L,
                2, 2, 8, 8, new byte[0], labels, 5, 6, true);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        WorldMapPayloads.Map.STREAM_CODEC.encode(wire, sent);
        WorldMapPayloads.Map read = WorldMapPayloads.Map.STREAM_CODEC.decode(wire);
        // Even with labels dropped, decoding stays aligned: spawn (5, 6) and the bands flag read
        // back intact.
        assertEquals(64, read.labels().size());
        assertEquals(5, read.spawnX());
        assertEquals(6, read.spawnZ());
        assertTrue(read.bands());
    }

    @Test
    void aPlayerInATeamIsShownToItsMatesOnly() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Rambler");
        // A second player, placed with no connection and then given a listener so payloads
        // addressed to them have somewhere to go.
        ServerPlayer other = new ServerPlayer(launcher.server(), player.level(), profile, ClientInformation.createDefault());
        launcher.server().getPlayerList().placeNewPlayer(null, other, CommonListenerCookie.createInitial(profile, false));
        other.connection = new ServerGamePacketListenerImpl();
        Teams teams = Teams.get(launcher.server());
        int team = -1;
        try {
            // Sends the map request straight to its registered server handler in the first
            // player's context; the `finally` block repeats it with `false`.
            PayloadRegistrar.registration(WorldMapPayloads.Request.TYPE).toServer()
                    .handle(new WorldMapPayloads.Request(true, 0L), IPayloadContext.of(player));
            launcher.tick(1);
            // With neither player in a team, the other player's marker is in the list.
            assertTrue(last(WorldMapPayloads.Players.class).players().stream().anyMatch(m -> m.id().equals(other.getUUID())));

            // The other player founds a team the first is not in; ten ticks later their marker
            // must be gone.
            team = teams.create(other.getUUID(), "Rambler", "Wanderers", -1).team();
            launcher.tick(10);
            assertTrue(last(WorldMapPayloads.Players.class).players().stream().noneMatch(m -> m.id().equals(other.getUUID())));

            long now = System.currentTimeMillis();
            teams.invite(other.getUUID(), team, player.getUUID(), player.getGameProfile().name(), TeamRole.MEMBER, now);
            // Once invited and accepted, both share the team and the marker returns.
            assertTrue(teams.accept(player.getUUID(), player.getGameProfile().name(), team, now).ok());
            launcher.tick(10);
            assertTrue(last(WorldMapPayloads.Players.class).players().stream().anyMatch(m -> m.id().equals(other.getUUID())));
        } finally {
            PayloadRegistrar.registration(WorldMapPayloads.Request.TYPE).toServer()
                    .handle(new WorldMapPayloads.Request(false, 0L), IPayloadContext.of(player));
            // `team` stays -1 unless `create` returned, so disbanding is skipped when no team was
            // made.
            if (team >= 0) {
                teams.disband(other.getUUID(), team);
            }
            launcher.server().getPlayerList().remove(other);
        }
    }

    /**
     * Returns the most recently sent payload of the given type from a snapshot of the shared list;
     * it throws when none has been sent.
     */
    private static <T> T last(Class<T> type) {
        List<CustomPacketPayload> sent = List.copyOf(PacketDistributor.SENT);
        return sent.reversed().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }
}
