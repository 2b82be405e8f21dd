package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.CrossingResultPayload;
import com.melnevex.portals.net.DimensionReadyPayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

/**
 * Remote world streaming and the seamless crossing from the start: a doorway in sight holds the far
 * world's chunks for the viewer, who then walks through with the chunks handed off.
 */
class RemoteStreamingTest {

    @Test
    void aDoorwayInSightIsStreamedThenCrossedSeamlessly() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        // The launcher's player is shared; one left riding by another test could not cross.
        player.stopRiding();
        String made = launcher.run("hardhoofportals create vista void");
        // The new world's id is the tail of the create command's reply.
        String world = made.substring(made.indexOf("melnevex_portals:")).trim();
        assertTrue(launcher.run("hardhoofportals open " + world).startsWith("Opened"));
        PortalWorldData data = launcher.server().getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The newest endpoint in the player's dimension is the doorway just opened.
        PortalEndpoint near = data.portals().in(player.level().dimension()).getLast();
        PortalEndpoint far = data.portals().partnerOf(near.id()).orElseThrow();
        ServerLevel farLevel = launcher.server().getLevel(far.dimension());
        // A connection with no client at its end keeps what the server sends, for the test to read.
        ServerGamePacketListenerImpl launcherConnection = player.connection;
        player.connection = new ServerGamePacketListenerImpl();
        try {
            // The joined client's view engine asks for the doorway in sight on one of its next five ticks.
            launcher.tick(6);
            assertTrue(farLevel.getChunkSource().ticketCount() > 0, "the far chunks are not held");
            // Only the latest descriptor counts: its generation is the one the acknowledgment
            // below echoes.
            RemoteDimensionDescriptorPayload descriptors = player.connection.sent().stream()
                    .filter(RemoteDimensionDescriptorPayload.class::isInstance)
                    .map(RemoteDimensionDescriptorPayload.class::cast).reduce((first, latest) -> latest).orElseThrow();

            // The eye passes the doorway's plane (feet on the sill, just behind it): refused until
            // the client has acknowledged the far world, then carried across.
            Vec3d feet = near.center().subtract(near.frame().normal().scale(0.2)).subtract(Vec3d.of(0, 1.5, 0));
            player.setPos(feet.x(), feet.y(), feet.z());
            ClientPacketDistributor.sendToServer(new SeamlessCrossPayload(1, near.id(), feet, player.getEyeHeight(), Vec3d.ZERO, 0f, 0f));
            assertTrue(player.connection.sent().stream().anyMatch(p -> p instanceof CrossingResultPayload result
                    && result.status() == CrossingResult.Status.REJECTED));
            // The far world is acknowledged under the latest descriptor generation; only after
            // this may the crossing go through.
            ClientPacketDistributor.sendToServer(DimensionReadyPayload
                    .single(descriptors.generation(), far.dimension().identifier(), true));
            // The position is set again, so the second attempt starts from the same sill as the
            // refused one.
            player.setPos(feet.x(), feet.y(), feet.z());
            ClientPacketDistributor.sendToServer(new SeamlessCrossPayload(2, near.id(), feet, player.getEyeHeight(), Vec3d.ZERO, 0f, 0f));

            assertEquals(farLevel, player.level());
            assertTrue(player.connection.sent().stream().anyMatch(p -> p instanceof CrossingResultPayload result
                    && result.status() == CrossingResult.Status.TRANSFERRED), String.valueOf(player.connection.sent()));
            assertTrue(player.connection.sent().stream().anyMatch(SeamlessHandoffPayload.class::isInstance));
            // Through the doorway, the view behind is no longer the far world's: its chunks go.
            launcher.tick(3);
            assertEquals(0, farLevel.getChunkSource().ticketCount());
        } finally {
            player.connection = launcherConnection;
            // The player is shared, so it is returned to the overworld spawn before the doorway
            // and its world go.
            player.teleportTo(launcher.server().overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0, true);
            // The doorway is closed before its world is deleted.
            launcher.run("hardhoofportals close " + near.id());
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
