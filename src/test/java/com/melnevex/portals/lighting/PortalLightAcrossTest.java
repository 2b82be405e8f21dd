/*
 * Lights one side of a linked doorway and checks that the light comes out of the other side on a
 * server tick. A new void world holds the near doorway, and the overworld holds its partner; both
 * are one-by-one frames facing south. The first mouth pair between the two frames gives a source
 * block on the near side and a destination block on the far side. The far light value at the
 * destination is read once with no torch and once after a torch is placed beside the source. The
 * `finally` block unlinks the frames and ticks once before restoring the clock and deleting the
 * world.
 */
package com.melnevex.portals.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.light.LightAccess;
import com.melnevex.core.light.LightWatch;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrames;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Block light beside a linked doorway comes out in front of its partner, on the server tick. */
class PortalLightAcrossTest {

    @Test
    void aTorchBesideADoorwayLightsTheFarSide() {
        Launcher launcher = Launcher.start(false);
        MinecraftServer server = launcher.server();
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Identifier world = Identifier.fromNamespaceAndPath("melnevex_portals", "light_" + data.catalog().peekOrdinal());
        ServerLevel near = dimensions.createAndRecord(server, new DimensionDefinition(world, PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.voidWorld(5L), data.catalog().allocateOrdinal())).orElseThrow();
        // The far side is the overworld, so a daylight reading there would need the night set
        // below.
        ServerLevel far = server.overworld();
        Identifier aId = data.portals().allocateId();
        Identifier bId = data.portals().allocateId();
        PortalEndpoint a = new PortalEndpoint(aId, near.dimension(),
                PortalFrames.uprightAt(new BlockPos(8, 70, 8), Direction.SOUTH, 1.0, 1.0), Optional.of(bId), true);
        PortalEndpoint b = new PortalEndpoint(bId, far.dimension(),
                PortalFrames.uprightAt(new BlockPos(300, 70, 300), Direction.SOUTH, 1.0, 1.0), Optional.of(aId), true);
        // Only the first pair between the two frames is checked; `source` lies on the near side
        // and `destination` on the far side.
        PortalLightGeometry.MouthPair mouth = PortalLightGeometry.mouthPairs(a.frame(), b.frame(), 1).getFirst();
        LightAccess farLight = LightAccess.of(far);
        // Kept so the overworld's time can be restored afterwards.
        long clock = far.getDefaultClockTime();
        try {
            far.setDayTime(18000L); // midnight by the overworld's clock, which the near world reads: no daylight at the mouth
            data.portals().put(a);
            data.portals().put(b);
            // One tick with the link in place gives the reading before the torch.
            launcher.tick(1);
            int dark = farLight.externalSource(mouth.destination().asLong());
            // The torch goes one block south of the mouth, in front of a frame facing south.
            BlockPos torch = mouth.source().relative(Direction.SOUTH);
            near.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
            // What core's light-engine mixin reports for every block change (the launcher applies no mixins).
            LightWatch.blockChanged(near, torch);
            launcher.tick(1);
            // The torch's 14 loses one on its way to the mouth, which carries 13 out of the far doorway.
            assertEquals(13, farLight.externalSource(mouth.destination().asLong()), "dark before: " + dark);
            // The unlit reading must be below 13, so the 13 above comes from the torch.
            assertTrue(dark < 13);
        } finally {
            data.portals().remove(aId);
            data.portals().remove(bId);
            // Ticks once after unlinking, before the clock is restored and the world deleted.
            launcher.tick(1);
            far.setDayTime(clock);
            dimensions.delete(server, world);
        }
    }
}
