package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** An airlock from the launcher's start: a block of redstone placed beside it cycles it, once per placing. */
class AirlockRedstoneLaunchTest {

    @Test
    void aRedstoneBlockPlacedBesideAnAirlockCyclesItOnceEachTime() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(240, 90, 240);
        BlockPos room = at.east();
        // A one-block room: stone above, below and beyond, a hatch to the sea on the north and one inward on the south.
        for (Direction d : new Direction[] {Direction.UP, Direction.DOWN, Direction.EAST}) level.setBlockAndUpdate(room.relative(d), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(room.north(2), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(room.north(), PressureContent.HATCH.get().defaultBlockState());
        level.setBlockAndUpdate(room.south(), PressureContent.HATCH.get().defaultBlockState());
        level.setBlockAndUpdate(at, PressureContent.AIRLOCK.get().defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        AirlockBlockEntity lock = (AirlockBlockEntity) level.getBlockEntity(at);
        try {
            launcher.tick(2);
            assertEquals(AirlockBlockEntity.Phase.DRY, lock.phase());

            level.setBlockAndUpdate(at.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            assertEquals(AirlockBlockEntity.Phase.FLOODING, lock.phase(), "the redstone did not cycle the airlock");
            launcher.tick(AirlockBlockEntity.FLOOD_TICKS + 5);
            assertEquals(AirlockBlockEntity.Phase.FLOODED, lock.phase());
            assertEquals(1, lock.cycles(), "held redstone cycled it again");

            level.setBlockAndUpdate(at.west(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            assertEquals(AirlockBlockEntity.Phase.DRAINING, lock.phase(), "the redstone placed again did not cycle it again");
        } finally {
            for (BlockPos p : new BlockPos[] {at.west(), at, room, room.north(), room.north(2), room.south(), room.above(), room.below(), room.east()}) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }
    }
}
