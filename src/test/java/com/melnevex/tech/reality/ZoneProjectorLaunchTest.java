/*
 * Places a zone projector, fills its store through its back terminal and configures it with "set".
 * The status map then shows the radius and growth cut to their maxima. After a tick with supply it
 * reports PROJECTING. Spawn checks are posted on the event bus with the launcher's player moved
 * onto each spot: the check fails 10 blocks east and is left at DEFAULT 20 blocks east. Switching
 * it off with "power" false and ticking once turns the near spot back to DEFAULT, and the player
 * is returned to where it began.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The zone projector from the launcher's start: a powered zone with "no spawns" fails spawn checks inside it only. */
class ZoneProjectorLaunchTest {

    /**
     * Moves the given player to the centre of the block's top and posts a PositionCheck built from
     * it on the NeoForge bus, returning the event so the result left by listeners can be read; the
     * player stands in for the mob being checked.
     */
    private static MobSpawnEvent.PositionCheck spawnCheck(ServerPlayer at, BlockPos pos) {
        at.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(at));
    }

    @Test
    void poweredZoneStopsSpawnsInsideIt() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(120, 70, 120);
        level.setBlock(pos, RealityContent.ZONE_PROJECTOR.get().defaultBlockState(), 3);
        ZoneProjectorBlockEntity projector = (ZoneProjectorBlockEntity) level.getBlockEntity(pos);
        MachinePower power = projector.powerTerminal(level.getBlockState(pos).getValue(AbstractFurnaceBlock.FACING).getOpposite());
        power.setStoredMillijoules(1_000_000);

        // A radius of 99 and a growth of 9 are over the limits, which is why the status read back
        // shows MAX_RADIUS and MAX_GROWTH rather than the values sent.
        projector.call("set", List.of(99, 9, true, false));
        Map<?, ?> status = (Map<?, ?>) projector.call("status", List.of());
        assertEquals(ZoneProjectorBlockEntity.MAX_RADIUS, status.get("radius"));
        assertEquals(ZoneProjectorBlockEntity.MAX_GROWTH, status.get("growth"));
        power.acceptElectricity(new ElectricSupply(24_000, 2_000, 48_000, false));
        launcher.tick(1);
        assertEquals(ZoneProjectorBlockEntity.Status.PROJECTING, projector.status());

        ServerPlayer mob = launcher.player();
        var start = mob.position();
        // Ten blocks east lies inside the clamped zone and twenty outside it, so only the first
        // check is turned to FAIL.
        assertEquals(MobSpawnEvent.PositionCheck.Result.FAIL, spawnCheck(mob, pos.offset(10, 0, 0)).getResult());
        assertEquals(MobSpawnEvent.PositionCheck.Result.DEFAULT, spawnCheck(mob, pos.offset(20, 0, 0)).getResult());
        projector.call("power", List.of(false));
        launcher.tick(1);
        assertEquals(MobSpawnEvent.PositionCheck.Result.DEFAULT, spawnCheck(mob, pos.offset(10, 0, 0)).getResult());
        // Puts the player back at its starting position, so the moves made for the checks leave no
        // trace on it.
        mob.setPos(start);
    }
}
