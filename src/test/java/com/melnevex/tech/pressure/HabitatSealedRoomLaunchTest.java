package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/**
 * Hull controllers from the launcher's start: a habitat facing a room that is sealed from the first tick, powered by a
 * generator through the wire at its back, charges until it holds the air; a block of redstone placed beside an airlock
 * cycles it, once per placing.
 */
class HabitatSealedRoomLaunchTest {

    @Test
    void aHabitatPoweredThroughAWireAtItsBackChargesAndHolds() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(200, 90, 200);
        // No side is left open, so the room is sealed from the first tick.
        room(level, at, PressureContent.HABITAT.get(), List.of());
        // The generator sits under the wire, and the wire west of the controller, which is its
        // back since it faces east.
        level.setBlockAndUpdate(at.west().below(), ElectricityContent.COAL_GENERATOR.get().defaultBlockState());
        level.setBlockAndUpdate(at.west(), ElectricityContent.COPPER_WIRE.get().defaultBlockState());
        ((CoalGeneratorBlockEntity) level.getBlockEntity(at.west().below())).fuel().setItem(0, new ItemStack(Items.COAL, 64));
        // 400 ticks to charge the room; the status is then checked once.
        launcher.tick(400);
        assertEquals(HullControllerBlockEntity.Status.HOLDING, ((HabitatBlockEntity) level.getBlockEntity(at)).status);
        // Clears the controller, wire and generator; the stone walls stay.
        for (BlockPos p : new BlockPos[] {at, at.west(), at.west().below()}) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
    }

    @Test
    void aRedstoneBlockPlacedBesideAnAirlockCyclesItOnceEachTime() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(240, 90, 240);
        // The room is the one block east of the controller, which faces into it.
        BlockPos room = at.east();
        // A hatch to the sea on the north and one inward on the south.
        level.setBlockAndUpdate(room.north(2), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(room.north(), PressureContent.HATCH.get().defaultBlockState());
        level.setBlockAndUpdate(room.south(), PressureContent.HATCH.get().defaultBlockState());
        // North and south are left out of the walls, or the stone would overwrite the hatches just
        // placed there.
        room(level, at, PressureContent.AIRLOCK.get(), List.of(Direction.NORTH, Direction.SOUTH));
        AirlockBlockEntity lock = (AirlockBlockEntity) level.getBlockEntity(at);
        try {
            // Two ticks settle the airlock before its starting phase is checked.
            launcher.tick(2);
            assertEquals(AirlockBlockEntity.Phase.DRY, lock.phase());

            level.setBlockAndUpdate(at.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            // Checked without a tick: placing the redstone cycles the airlock at once.
            assertEquals(AirlockBlockEntity.Phase.FLOODING, lock.phase(), "the redstone did not cycle the airlock");
            // FLOOD_TICKS plus a margin of 5 so the flood can finish.
            launcher.tick(AirlockBlockEntity.FLOOD_TICKS + 5);
            assertEquals(AirlockBlockEntity.Phase.FLOODED, lock.phase());
            // The redstone stayed in place through the flood; still one cycle shows it counts
            // placings, not ticks it is held.
            assertEquals(1, lock.cycles(), "held redstone cycled it again");

            // Removing the redstone and placing it again is a new placing, so it should cycle once
            // more.
            level.setBlockAndUpdate(at.west(), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            assertEquals(AirlockBlockEntity.Phase.DRAINING, lock.phase(), "the redstone placed again did not cycle it again");
        } finally {
            // Runs even if a check fails: clears the redstone, controller, room and the water.
            for (BlockPos p : new BlockPos[] {at.west(), at, room, room.north(2)}) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            // The room's six neighbours are the walls and hatches; the west one is the controller
            // again.
            for (Direction d : Direction.values()) level.setBlockAndUpdate(room.relative(d), Blocks.AIR.defaultBlockState());
        }
    }

    /** The controller at {@code at} facing east into a one-block room walled with stone, but on its own side and those {@code left}. */
    private static void room(ServerLevel level, BlockPos at, Block controller, List<Direction> left) {
        // West is skipped because that neighbour of the room is the controller itself.
        for (Direction d : Direction.values()) {
            if (d != Direction.WEST && !left.contains(d)) level.setBlockAndUpdate(at.east().relative(d), Blocks.STONE.defaultBlockState());
        }
        // Placed after the walls and turned east so it faces into the room.
        level.setBlockAndUpdate(at, controller.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
    }
}
