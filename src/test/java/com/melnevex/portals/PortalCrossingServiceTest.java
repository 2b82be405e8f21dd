/*
 * Runs a crossing through the real server tick. It makes a void runtime dimension and links a 2 by
 * 3 doorway in the overworld at 100, 70, 100 to one at 0, 80, 0 in the new dimension. An empty
 * item entity is then moved across the near plane between two ticks. After the second tick the
 * item must be in the far level at the matching offset. finally removes both endpoints, discards
 * the item and deletes the dimension.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Crossing on the server tick: an entity stepping through a linked doorway arrives at the partner. */
class PortalCrossingServiceTest {

    @Test
    void entityWalkingThroughADoorwayArrivesInTheOtherWorld() {
        Launcher launcher = Launcher.start(false);
        MinecraftServer server = launcher.server();
        RuntimeDimensionManager dimensions = PortalCommandHooks.manager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Identifier world = Identifier.fromNamespaceAndPath("melnevex_portals", "crossing_" + data.catalog().peekOrdinal());
        ServerLevel far = dimensions.createAndRecord(server, new DimensionDefinition(world, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(7L), data.catalog().allocateOrdinal())).orElseThrow();
        ServerLevel near = server.overworld();
        PortalEndpoint a = new PortalEndpoint(data.portals().allocateId(), near.dimension(),
                PortalFrame.of(Vec3d.of(100, 70, 100), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.empty(), true);
        PortalEndpoint b = new PortalEndpoint(data.portals().allocateId(), far.dimension(),
                PortalFrame.of(Vec3d.of(0, 80, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.empty(), true);
        data.portals().put(a);
        data.portals().put(b);
        data.portals().link(a.id(), b.id());
        // The item starts at z 100.4, on the near side of the doorway's plane at z 100, and one
        // block along x from its origin.
        ItemEntity item = new ItemEntity(near, 101, 70.5, 100.4, ItemStack.EMPTY);
        near.addFreshEntity(item);
        try {
            // One tick runs with the item still in front, so the move below is seen as a step from
            // z 100.4 to 99.7.
            launcher.tick(1);
            // Across the plane, inside the aperture, between two ticks.
            item.setPos(101, 70.5, 99.7);
            launcher.tick(1);

            assertEquals(far, item.level());
            // It comes out in front of the partner doorway, at the mirrored spot.
            assertTrue(item.getZ() > 0.0 && item.getZ() < 1.0, "arrived at z " + item.getZ());
            // One block along x from the near origin at 100 maps to one block from the far origin
            // at 0, giving x 1.0.
            assertEquals(1.0, item.getX(), 0.01);
        } finally {
            data.portals().remove(a.id());
            data.portals().remove(b.id());
            item.discard();
            dimensions.delete(server, world);
        }
    }
}
