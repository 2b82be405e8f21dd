package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The gateway from the launcher's start: it waits for a whole frame on its own axis, opens only to a made world, and goes when its frame is broken. */
class GatewayFrameLaunchTest {

    @Test
    void wholeFrameMakesTheGateIdleUnknownWorldsAreRefusedAndABrokenFrameTakesTheHeart() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(140, 70, 140);
        level.setBlock(pos, RealityContent.GATEWAY.get().defaultBlockState(), 3);
        GatewayBlockEntity gate = (GatewayBlockEntity) level.getBlockEntity(pos);
        Direction facing = level.getBlockState(pos).getValue(GatewayBlock.FACING);
        // One tick with no frame yet, so the gate reports NO_FRAME.
        launcher.tick(1);
        assertEquals(GatewayBlockEntity.Status.NO_FRAME, gate.status());

        List<BlockPos> frame = GatewayGeometry.frame(pos, facing);
        // The frame and opening sizes are pinned so a change in the geometry shows here.
        assertEquals(15, frame.size());
        assertEquals(9, GatewayGeometry.opening(pos, facing).size());
        // The frame blocks take the axis of the gate's facing; the gate waits for a frame on its
        // own axis.
        BlockState cell = RealityContent.GATEWAY_FRAME.get().defaultBlockState().setValue(GatewayFrameBlock.AXIS, facing.getAxis());
        for (BlockPos at : frame) level.setBlock(at, cell, 3);
        launcher.tick(20); // the frame is checked once a second
        assertEquals(GatewayBlockEntity.Status.IDLE, gate.status());

        // Open is refused both with no world named and with a name no world has.
        assertThrows(DeviceException.class, () -> gate.call("open", List.of()));
        assertThrows(DeviceException.class, () -> gate.call("open", List.of("nowhere")));
        assertFalse(gate.isOpen());

        // A player breaking one frame block takes the heart down, and the heart the rest of its frame.
        launcher.player().gameMode.destroyBlock(frame.get(0));
        // Breaking one frame block through the player's game mode must take the heart as well.
        assertTrue(level.getBlockState(pos).isAir(), "the heart stood without its frame");
        assertTrue(frame.stream().allMatch(at -> level.getBlockState(at).isAir()));
    }
}
