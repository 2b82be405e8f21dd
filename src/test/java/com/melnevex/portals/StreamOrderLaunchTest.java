/*
 * Creates a void world, opens a doorway to it from the player's level, and loads the chunks around
 * the far doorway. A separate viewer stands at the player's position with a connection that keeps
 * what is sent. The viewer subscribes to the near doorway, and after one tick the far world's
 * chunk packets it received are read in order. Their squared distances from the doorway chunk must
 * start at 0 and never decrease. finally removes the viewer, closes the doorway and deletes the
 * world whatever the outcome.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.stream.RemoteSubscriptionManager;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** The far world's chunks reach a viewer from the doorway outwards, not in the ledger's hash order. */
class StreamOrderLaunchTest {

    @Test
    void farChunksAreStreamedNearestTheDoorwayFirst() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        // The world id is cut from the reply, starting at the first melnevex_portals: and trimmed.
        // A reply without that text makes indexOf return −1 and substring throw.
        String made = launcher.run("hardhoofportals create order void");
        String world = made.substring(made.indexOf("melnevex_portals:")).trim();
        assertTrue(launcher.run("hardhoofportals open " + world).startsWith("Opened"));
        PortalWorldData data = launcher.server().getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // getLast relies on the doorway just opened being listed last among the portals in the
        // player's dimension.
        PortalEndpoint near = data.portals().in(player.level().dimension()).getLast();
        PortalEndpoint far = data.portals().partnerOf(near.id()).orElseThrow();
        ServerLevel farLevel = launcher.server().getLevel(far.dimension());
        // The doorway chunk comes back packed in a long and is unpacked with ChunkPos.getX and
        // getZ.
        long doorway = RemoteSubscriptionManager.doorwayChunk(far.frame());
        // The far world is loaded around its doorway, so every chunk in view can go out at once.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                // dx and dz each run from −8 to 8, 17 values, so 289 chunks are loaded; true asks
                // for each chunk to be loaded in full.
                farLevel.getChunkSource().getChunk(ChunkPos.getX(doorway) + dx, ChunkPos.getZ(doorway) + dz, true);
            }
        }
        // A viewer of its own beside the doorway: the launcher's player keeps the streamer's state of
        // other tests' subscriptions.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Watcher");
        ServerPlayer viewer = new ServerPlayer(launcher.server(), player.level(), profile,
                ClientInformation.createDefault());
        viewer.setPos(player.getX(), player.getY(), player.getZ());
        // placeNewPlayer gets a null connection. The next line replaces the viewer's connection
        // with one whose sent() list the test reads.
        launcher.server().getPlayerList().placeNewPlayer(null, viewer, CommonListenerCookie.createInitial(profile, false));
        viewer.connection = new ServerGamePacketListenerImpl();
        try {
            // The subscribe payload goes straight to its registered server handler with the viewer
            // as sender, without a network in between.
            PayloadRegistrar.registration(PortalViewSubscribePayload.TYPE).toServer()
                    .handle(new PortalViewSubscribePayload(1, List.of(near.id()), 4), IPayloadContext.of(viewer));
            // Every send that is checked below must happen within this single tick.
            launcher.tick(1);
            List<Long> distances = new ArrayList<>();
            for (Object sent : viewer.connection.sent()) {
                // Only payloads for the far dimension that decode to a chunk-with-light packet
                // count; all other sends are skipped.
                if (sent instanceof RemoteWorldPacketPayload payload && payload.dimension().equals(far.dimension())
                        && payload.decodeVanilla(viewer.registryAccess(), viewer.connection.getConnectionType())
                        instanceof ClientboundLevelChunkWithLightPacket chunk) {
                    long dx = chunk.x() - ChunkPos.getX(doorway);
                    long dz = chunk.z() - ChunkPos.getZ(doorway);
                    // Squared distance in chunks: a chunk 2 east and 1 north of the doorway chunk
                    // gives 4 + 1 = 5.
                    distances.add(dx * dx + dz * dz);
                }
            }
            // The order check needs at least two chunks to mean anything.
            assertTrue(distances.size() > 1, "no far chunks were streamed: " + distances);
            assertTrue(distances.getFirst() == 0L, "the doorway's own chunk was not first: " + distances);
            // Chunks at equal distance may arrive in any order; only a decrease fails.
            for (int i = 1; i < distances.size(); i++) {
                assertTrue(distances.get(i - 1) <= distances.get(i), "not nearest first: " + distances);
            }
        } finally {
            // The viewer is removed before the doorway is closed and the world deleted.
            launcher.server().getPlayerList().remove(viewer);
            launcher.run("hardhoofportals close " + near.id());
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
