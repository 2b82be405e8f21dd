/*
 * Builds a void world linked to the overworld by a pair of doorways, places one zombie that
 * targets another beside the near doorway, then moves the prey across the doorway between ticks.
 * It checks that the prey ends up in the far world and that the hunter now has a follow trail
 * recording the prey, the targeting reason and the near doorway. The finally block removes both
 * endpoints, clears the follow state, discards both mobs and deletes the world, and the last
 * assertion shows that clearing leaves the hunter with no trail.
 */
package com.melnevex.portals.mobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A mob hunting an entity that steps through a doorway takes up its trail to that doorway. */
class MobFollowAcrossTest {

    @Test
    void aHunterTrailsItsPreyThroughTheDoorwayItCrossed() {
        Launcher launcher = Launcher.start(false);
        MinecraftServer server = launcher.server();
        RuntimeDimensionManager dimensions = PortalCommandHooks.manager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The world's name is taken from the catalog's next ordinal before the definition below
        // allocates one.
        Identifier world = Identifier.fromNamespaceAndPath("melnevex_portals", "follow_" + data.catalog().peekOrdinal());
        ServerLevel far = dimensions.createAndRecord(server, new DimensionDefinition(world, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(5L), data.catalog().allocateOrdinal())).orElseThrow();
        ServerLevel near = server.overworld();
        // Both frames span the x and y axes. The near one lies in the plane z = 300, which the
        // prey crosses when it moves from z 300.4 to 299.7.
        PortalEndpoint a = new PortalEndpoint(data.portals().allocateId(), near.dimension(),
                PortalFrame.of(Vec3d.of(300, 70, 300), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.empty(), true);
        PortalEndpoint b = new PortalEndpoint(data.portals().allocateId(), far.dimension(),
                PortalFrame.of(Vec3d.of(0, 80, 0), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3), Optional.empty(), true);
        data.portals().put(a);
        data.portals().put(b);
        data.portals().link(a.id(), b.id());
        MobDoorways.forget();
        Zombie prey = EntityTypes.ZOMBIE.create(near);
        prey.setPos(301, 70, 300.4);
        near.addFreshEntity(prey);
        Zombie hunter = EntityTypes.ZOMBIE.create(near);
        hunter.setPos(301, 70, 306);
        near.addFreshEntity(hunter);
        // This target is what the trail's reason must reflect: TARGET, not some other cause of
        // following.
        hunter.setTarget(prey);
        try {
            // One tick runs with the prey still on the z 300.4 side before it is moved. The
            // following tick is the one where the crossing must be acted on.
            launcher.tick(1);
            prey.setPos(301, 70.5, 299.7);
            launcher.tick(1);

            // The prey must have been carried into the far world by the crossing, or there would
            // be nothing to follow.
            assertEquals(far, prey.level());
            MobFollow.Trail trail = MobFollow.server().trailOf(hunter);
            assertNotNull(trail, "the hunter did not take up the trail");
            assertEquals(prey.getUUID(), trail.leader());
            assertEquals(MobFollow.Reason.TARGET, trail.reason());
            // The trail's link starts at a, the doorway in the hunter's own world that the prey
            // went through.
            assertEquals(a.id(), trail.link().near().id());
        } finally {
            data.portals().remove(a.id());
            data.portals().remove(b.id());
            MobFollow.server().clear();
            hunter.discard();
            prey.discard();
            dimensions.delete(server, world);
        }
        // Runs after the finally block, so it checks that clear() dropped the hunter's trail.
        assertNull(MobFollow.server().trailOf(hunter));
    }
}
