package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A habitat from the launcher's start: facing a room that is sealed from the first tick, powered by a generator through the wire at its back, it charges until it holds the air. */
class HabitatSealedRoomLaunchTest {

    @Test
    void aHabitatPoweredThroughAWireAtItsBackChargesAndHolds() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(200, 90, 200);
        BlockPos room = at.east();
        for (Direction d : Direction.values()) if (d != Direction.WEST) level.setBlockAndUpdate(room.relative(d), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(at, PressureContent.HABITAT.get().defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        level.setBlockAndUpdate(at.west().below(), ElectricityContent.COAL_GENERATOR.get().defaultBlockState());
        level.setBlockAndUpdate(at.west(), ElectricityContent.COPPER_WIRE.get().defaultBlockState());
        ((CoalGeneratorBlockEntity) level.getBlockEntity(at.west().below())).fuel().setItem(0, new ItemStack(Items.COAL, 64));
        launcher.tick(400);
        assertEquals(HullControllerBlockEntity.Status.HOLDING, ((HabitatBlockEntity) level.getBlockEntity(at)).status);
        for (BlockPos p : new BlockPos[] {at, at.west(), at.west().below()}) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
    }
}
