/*
 * Starts client and server and checks that both payload types are registered. It then creates a
 * flat planet world named clocked and checks its local clock on the server and its copy on the
 * client. It also checks that the last sent time payload naming that world survives a stream-codec
 * round trip. The world is deleted through the dimension manager in finally, so a failed assertion
 * does not leave it behind for later tests.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetTimePayload;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.soundrelay.PortalSoundPayload;

import io.netty.buffer.Unpooled;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The mod's event subscribers, joined by the launcher: planet time, its payload, and the far-sound channel. */
class PortalSubscribersTest {

    @Test
    void planetsKeepLocalTimeAndTheChannelsAreRegistered() {
        Launcher launcher = Launcher.start(true);
        assertNotNull(PayloadRegistrar.registration(PortalSoundPayload.TYPE));
        assertNotNull(PayloadRegistrar.registration(PlanetTimePayload.TYPE));
        // create returns an Optional, and orElseThrow fails the test when the world could not be
        // made.
        ServerLevel planet = PlanetWorlds.create(launcher.server(), "clocked",
                new PlanetSettings(5L, 16, 8, PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 40, false, false))
                .orElseThrow();
        try {
            // PlanetTime, installed at common setup, answers for planet levels only.
            Planet clock = LocalTime.planet(planet);
            assertNotNull(clock);
            // The width 16 and depth 8 passed above come out on the clock as 256 and 128, sixteen
            // times each.
            assertEquals(256, clock.width());
            assertEquals(128, clock.depth());
            assertNull(LocalTime.planet(launcher.server().overworld()));

            // Its load told the player its clock, which the client's handler took into its own table.
            assertEquals(clock, LocalTime.planet(new ClientLevel(planet.dimension())));
            // Of everything sent, reduce keeps the last time payload that lists this dimension,
            // and orElseThrow fails when none was sent.
            PlanetTimePayload told = PacketDistributor.SENT.stream()
                    .filter(p -> p instanceof PlanetTimePayload time && time.planets().stream()
                            .anyMatch(e -> e.dimension().equals(planet.dimension().identifier())))
                    .map(PlanetTimePayload.class::cast).reduce((first, last) -> last).orElseThrow();
            // The buffer carries the server's registry access and the NeoForge connection type for
            // the codec to use.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                    launcher.server().registryAccess(), ConnectionType.NEOFORGE);
            PlanetTimePayload.STREAM_CODEC.encode(wire, told);
            // Decoding from the same buffer reads back what encode wrote, and the result must
            // equal the sent payload.
            assertEquals(told, PlanetTimePayload.STREAM_CODEC.decode(wire), "the clock did not cross the wire whole");
        } finally {
            // Runs even after a failed assertion, deleting the world by its identifier.
            PortalCommandHooks.manager().delete(launcher.server(), planet.dimension().identifier());
        }
    }
}
