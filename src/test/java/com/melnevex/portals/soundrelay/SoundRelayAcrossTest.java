/*
 * The first test calls SoundViewers.hear on hand-built endpoint pairs and checks who hears a sound
 * and where. Only holders in the world linked to the sound's world who hold its chunk hear it, and
 * they hear it at the source position. The second test launches a server and uses commands to
 * create and open a void world. A second player then subscribes to view through the new doorway, a
 * sound is relayed just in front of the far doorway, and the test looks for a PortalSoundPayload
 * naming the far dimension among the packets sent. Its finally block removes the player, closes
 * the doorway and deletes the world.
 */
package com.melnevex.portals.soundrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.net.PortalViewSubscribePayload;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** Who hears a sound made beyond a doorway, and from where. */
class SoundRelayAcrossTest {

    /**
     * Only HOME and FAR hold doorways. ELSEWHERE is a world with no link.
     */
    private static final ResourceKey<Level> HOME = key("home");
    private static final ResourceKey<Level> FAR = key("far");
    private static final ResourceKey<Level> ELSEWHERE = key("elsewhere");

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("melnevex_portals", name));
    }

    @Test
    void onlyWatchersInALinkedWorldHearAndTheyHearItWhereTheyWatchIt() {
        Identifier a = Identifier.fromNamespaceAndPath("melnevex_portals", "a");
        Identifier b = Identifier.fromNamespaceAndPath("melnevex_portals", "b");
        // Each endpoint names the other as its partner, which links HOME and FAR.
        List<PortalEndpoint> portals = List.of(
                new PortalEndpoint(a, HOME, PortalFrame.of(Vec3d.of(100, 70, 100), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.of(b), true),
                new PortalEndpoint(b, FAR, PortalFrame.of(Vec3d.of(0, 80, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.of(a), true));
        // The source is near b's frame at (0, 80, 0) and falls in chunk (0, 0).
        Vec3d source = Vec3d.of(1.5, 81, 2.5);
        long chunk = ChunkPos.pack(0, 0);

        // All three holders hold the same chunk, so the only difference between them is their
        // world.
        List<SoundViewers.Heard<String>> heard = SoundViewers.hear(portals, FAR, source, chunk, 16.0, 2, List.of(
                new SoundViewers.Holding<>("watcher", HOME, chunk),
                new SoundViewers.Holding<>("beside it", FAR, chunk),
                new SoundViewers.Holding<>("unlinked", ELSEWHERE, chunk)));

        // Only the HOME holder hears the sound, and the position it gets is the source position in
        // FAR, unchanged.
        assertEquals(List.of(new SoundViewers.Heard<>("watcher", source)), heard);
        // Out of range of every doorway, nobody beyond one hears it.
        assertEquals(List.of(), SoundViewers.hear(portals, FAR, Vec3d.of(500, 81, 500), ChunkPos.pack(31, 31), 16.0, 2,
                List.of(new SoundViewers.Holding<>("watcher", HOME, ChunkPos.pack(31, 31)))));
    }

    @Test
    void aSoundInFrontOfAWatchedDoorwayIsRelayedToItsWatcher() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        String made = launcher.run("hardhoofportals create echo void");
        // The command's output is cut from the world's namespace onward to get its full
        // identifier.
        String world = made.substring(made.indexOf("melnevex_portals:")).trim();
        launcher.run("hardhoofportals open " + world);
        PortalWorldData data = launcher.server().getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Takes the last endpoint in the player's world, which is where the open command's doorway
        // is expected to be.
        PortalEndpoint near = data.portals().in(player.level().dimension()).getLast();
        PortalEndpoint far = data.portals().partnerOf(near.id()).orElseThrow();
        ServerLevel farLevel = launcher.server().getLevel(far.dimension());
        // A second player logs in beside the doorway and watches the far world through it.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Listener");
        ServerPlayer listener = new ServerPlayer(launcher.server(), launcher.server().overworld(), profile,
                ClientInformation.createDefault());
        listener.setPos(player.getX(), player.getY(), player.getZ());
        // The player is placed with no connection. The next line then gives it a server game
        // listener.
        launcher.server().getPlayerList().placeNewPlayer(null, listener, CommonListenerCookie.createInitial(profile, false));
        listener.connection = new ServerGamePacketListenerImpl();
        try {
            // The payload is handled as though the listener had sent it, asking to view through
            // the near doorway.
            PayloadRegistrar.registration(PortalViewSubscribePayload.TYPE).toServer()
                    .handle(new PortalViewSubscribePayload(1, List.of(near.id()), 2), IPayloadContext.of(listener));
            // These ticks let the server act on the subscription before any sound is made.
            launcher.tick(3);
            // A point two blocks out from the far doorway's centre along its normal, which is in
            // front of it.
            Vec3d at = far.center().add(far.frame().normal().scale(2.0));
            // Only packets sent after this count are examined.
            int before = PacketDistributor.SENT.size();
            PortalSoundRelay.relay(farLevel, null, at.x(), at.y(), at.z(), 16.0, new ClientboundSoundPacket(
                    SoundEvents.LAVA_POP, SoundSource.BLOCKS, at.x(), at.y(), at.z(), 1.0F, 1.0F, 7L));
            assertTrue(List.copyOf(PacketDistributor.SENT).subList(before, PacketDistributor.SENT.size()).stream()
                    .anyMatch(p -> p instanceof PortalSoundPayload sound && sound.dimension().equals(far.dimension())),
                    "the watcher did not hear the sound beyond the doorway");
        } finally {
            launcher.server().getPlayerList().remove(listener);
            launcher.run("hardhoofportals close " + near.id());
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
