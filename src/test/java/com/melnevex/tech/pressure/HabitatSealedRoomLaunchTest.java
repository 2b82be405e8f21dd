package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A habitat from the launcher's start: facing a room that is sealed from the first tick, its supply charges it until it holds the air. */
class HabitatSealedRoomLaunchTest {

    @Test
    void aPoweredHabitatInASealedRoomChargesAndHolds() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(200, 90, 200);
        BlockPos room = at.east();
        for (Direction d : Direction.values()) if (d != Direction.WEST) level.setBlockAndUpdate(room.relative(d), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(at, PressureContent.HABITAT.get().defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        HabitatBlockEntity habitat = (HabitatBlockEntity) level.getBlockEntity(at);
        for (int t = 0; t < 400; t++) {
            habitat.power().acceptElectricity(new ElectricSupply(24_000, 2_000, 48_000, false));
            habitat.serverTick(level, level.getBlockState(at));
        }
        assertEquals(HullControllerBlockEntity.Status.HOLDING, habitat.status);
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }
}
