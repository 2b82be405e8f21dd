package com.melnevex.portals.soundrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Who hears a sound made beyond a doorway, and from where. */
class SoundRelayAcrossTest {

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
        List<PortalEndpoint> portals = List.of(
                new PortalEndpoint(a, HOME, PortalFrame.of(Vec3d.of(100, 70, 100), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.of(b), true),
                new PortalEndpoint(b, FAR, PortalFrame.of(Vec3d.of(0, 80, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.of(a), true));
        Vec3d source = Vec3d.of(1.5, 81, 2.5);
        long chunk = ChunkPos.pack(0, 0);

        List<SoundViewers.Heard<String>> heard = SoundViewers.hear(portals, FAR, source, chunk, 16.0, 2, List.of(
                new SoundViewers.Holding<>("watcher", HOME, chunk),
                new SoundViewers.Holding<>("beside it", FAR, chunk),
                new SoundViewers.Holding<>("unlinked", ELSEWHERE, chunk)));

        assertEquals(List.of(new SoundViewers.Heard<>("watcher", source)), heard);
        // Out of range of every doorway, nobody beyond one hears it.
        assertEquals(List.of(), SoundViewers.hear(portals, FAR, Vec3d.of(500, 81, 500), ChunkPos.pack(31, 31), 16.0, 2,
                List.of(new SoundViewers.Holding<>("watcher", HOME, ChunkPos.pack(31, 31)))));
    }
}
