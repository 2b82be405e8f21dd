package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.client.PortalChunkCache;
import com.melnevex.portals.client.PortalProjection;
import com.melnevex.portals.client.PortalSeam;
import com.melnevex.portals.client.PortalViewShape;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

/** The rules the portal view is drawn by: the doorway's plane clips the far view, and when a doorway is drawn at all. */
class PortalViewRulesTest {

    /**
     * A point straight ahead at eye-space z is drawn when its clip depth lies within -w..w, the
     * depth range JOML's perspective uses by default.
     */
    private static boolean drawn(Matrix4f projection, float eyeZ) {
        Vector4f clip = projection.transform(new Vector4f(0f, 0f, eyeZ, 1f));
        return clip.z >= -clip.w && clip.z <= clip.w;
    }

    @Test
    void theDoorwayPlaneBecomesTheNearPlane() {
        // The base frustum runs from 0.05 to 100 blocks ahead, so a point 3 blocks ahead is drawn
        // before any clipping.
        Matrix4f base = new Matrix4f().perspective((float) Math.toRadians(70), 1f, 0.05f, 100f);
        // The doorway 5 blocks ahead of the eye, looking down -z: nothing nearer than it is drawn.
        Matrix4f clipped = PortalProjection.clip(base, new Vector4f(0f, 0f, -1f, -5f), false);
        // The plane keeps points where -z - 5 >= 0: at z = -3 that is -2, so the point is cut; at
        // z = -10 it is 5, so the point stays.
        assertTrue(drawn(base, -3f));
        assertFalse(drawn(clipped, -3f));
        assertTrue(drawn(clipped, -10f));
        // A plane at or behind the eye cannot clip, so the projection is kept.
        assertEquals(base, PortalProjection.clip(base, new Vector4f(0f, 0f, -1f, 1f), false));
    }

    @Test
    void aDoorwayIsDrawnFromInFrontOrWhileTheEyeStraddlesIt() {
        PortalFrame frame = PortalFrame.of(Vec3d.of(0, 64, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        Vec3d front = frame.center().add(frame.normal().scale(3));
        // Three blocks in front, the doorway is drawn only when the last argument is true.
        assertTrue(PortalSeam.visible(frame, front, true));
        assertFalse(PortalSeam.visible(frame, front, false));
        // At 0.3 behind the plane the eye still straddles the doorway, so it is drawn even with
        // false.
        assertTrue(PortalSeam.visible(frame, frame.center().subtract(frame.normal().scale(0.3)), false));
        // Three blocks behind is past straddling, so nothing is drawn even with true.
        assertFalse(PortalSeam.visible(frame, frame.center().subtract(frame.normal().scale(3)), true));
        // The viewer is in front but 203 blocks out, which is beyond drawing range.
        assertFalse(PortalSeam.visible(frame, front.add(frame.normal().scale(200)), true));
    }

    @Test
    void aShapeBuiltForADoorwayOnTheLevelsLowestOrHighestRowKeepsIt() {
        // Rows -4..19: the span, six rows either side of the doorway, is cut short by the level.
        for (int row : new int[] {-4, 19}) {
            PortalViewShape shape = PortalViewShape.portal(4, 12, 4, row, -4, 19);
            // Both ends of the level are tried: the doorway's row must survive the span being cut
            // short on either side.
            assertTrue(shape.keeps(row, -4, 19), shape + " for row " + row);
        }
    }

    @Test
    void aForgetKeepsAChunkTheOtherSideStillHolds() {
        PortalChunkCache cache = new PortalChunkCache(new ClientLevel(Level.OVERWORLD), new LevelExtractor());
        ChunkPos kept = new ChunkPos(1, 2), own = new ChunkPos(3, 4);
        // Both columns are cached first, so only the hand-off tells them apart.
        cache.replaceWithPacketData(kept.x(), kept.z(), new ClientboundLevelChunkPacketData());
        cache.replaceWithPacketData(own.x(), own.z(), new ClientboundLevelChunkPacketData());
        // A seamless crossing hands the kept column to the remote side: the player's forget leaves it held.
        cache.handOff(new long[] {kept.pack()}, true);
        assertTrue(cache.retainAfterForget(kept));
        // The player's own column was never handed off, so a forget lets it go.
        assertFalse(cache.retainAfterForget(own));
    }
}
