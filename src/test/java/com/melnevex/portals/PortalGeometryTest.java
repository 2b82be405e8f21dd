/*
 * Checks the geometry the crossing relies on, using two fixed 2 by 3 frames: SOUTH_FACING at the
 * origin with width axis +x, and EAST_FACING at (100, 70, 100) with width axis −z. The transform
 * test maps a point and a look from the first frame to the second. The detector test steps across
 * the first frame's plane. The last test builds a frame from a block position and a direction.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The rules the crossing rests on: frames, the transform between two frames, and detection. */
class PortalGeometryTest {

    /**
     * The detector test treats z > 0 as this frame's front: a step from z 0.3 to −0.3 counts, and
     * the reverse does not.
     */
    private static final PortalFrame SOUTH_FACING = PortalFrame.of(
            Vec3d.of(0, 64, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
    /**
     * Its origin is 6 blocks above SOUTH_FACING's, which is why the mapped centre's y is 65.5 + 6.
     */
    private static final PortalFrame EAST_FACING = PortalFrame.of(
            Vec3d.of(100, 70, 100), Vec3d.of(0, 0, -1), Vec3d.of(0, 1, 0), 2, 3);

    @Test
    void frameRejectsSkewedAxes() {
        // The axes (1,0,0) and (0.5,0.5,0) are not perpendicular. The constructor is called
        // directly here, not through PortalFrame.of.
        assertThrows(IllegalArgumentException.class,
                () -> new PortalFrame(Vec3d.ZERO, Vec3d.of(1, 0, 0), Vec3d.of(0.5, 0.5, 0), 1, 1));
    }

    @Test
    void transformCarriesTheCentreAndTurnsTheLook() {
        PortalTransform t = PortalTransform.between(SOUTH_FACING, EAST_FACING);
        // This is SOUTH_FACING's centre: x is 0 plus half the width 2, and y is 64 plus half the
        // height 3.
        Vec3d centre = Vec3d.of(1, 65.5, 0);
        Vec3d mapped = t.mapPosition(centre);
        // One block along +x from the source origin becomes one block along −z from the
        // destination origin, so x stays 100 and z becomes 100 − 1 = 99.
        assertEquals(100, mapped.x(), 1e-9);
        assertEquals(65.5 + 6, mapped.y(), 1e-9);
        assertEquals(99, mapped.z(), 1e-9);
        // Looking into the source's front face comes out looking away from the destination's front.
        Vec3d look = t.mapLook(Vec3d.of(0, 0, -1));
        assertEquals(EAST_FACING.normal().x(), look.x(), 1e-9);
        assertEquals(EAST_FACING.normal().z(), look.z(), 1e-9);
        // In Minecraft's convention yaw 180 faces −z, the same look as (0,0,−1), so mapYaw must
        // agree with mapLook to within 1e-4.
        assertEquals(look.azimuthDegrees(), t.mapYaw(180.0), 1e-4);
    }

    @Test
    void detectsOnlyStepsThroughTheAperture() {
        Vec3d front = Vec3d.of(1, 65, 0.3);
        // The point x 1, y 65 lies inside the 2 by 3 opening, and the step crosses z 0 going from
        // +0.3 to −0.3.
        assertTrue(PortalCrossingDetector.detect(SOUTH_FACING, front, Vec3d.of(1, 65, -0.3)).isPresent());
        // Beside the opening, backwards, and non-finite steps are not crossings.
        assertTrue(PortalCrossingDetector.detect(SOUTH_FACING, Vec3d.of(5, 65, 0.3), Vec3d.of(5, 65, -0.3)).isEmpty());
        assertTrue(PortalCrossingDetector.detect(SOUTH_FACING, Vec3d.of(1, 65, -0.3), front).isEmpty());
        // A NaN end point gives an empty result rather than an exception.
        assertTrue(PortalCrossingDetector.detect(SOUTH_FACING, front, Vec3d.of(Double.NaN, 0, 0)).isEmpty());
    }

    @Test
    void uprightFrameFromBlocksFacesItsDirection() {
        // The frame is 2 by 3 at block (10,64,10) facing east. Its normal's x must be 1, and the
        // cell one row up must lie inside it.
        PortalFrame frame = PortalFrames.uprightAt(new BlockPos(10, 64, 10), Direction.EAST, 2, 3);
        assertEquals(1.0, frame.normal().x(), 1e-9);
        assertTrue(PortalFrames.containsCell(frame, new BlockPos(10, 65, 10)));
    }
}
