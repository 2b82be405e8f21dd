/*
 * Places a coal generator with a copper wire on top of it. Three machines sit on the wire's east,
 * west and north sides, each facing away from the wire so that its back touches it. The generator
 * is fuelled with one coal and a single tick is run, after which each machine must report power
 * supplied. The generator's position is first moved south until its cycle slot matches the tick
 * about to run, so that one tick is enough.
 */
package com.melnevex.tech;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.pressure.GasMachine;
import com.melnevex.tech.pressure.GasMachineBlockEntity;
import com.melnevex.tech.pressure.HullControllerBlockEntity;
import com.melnevex.tech.pressure.PressureContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Gas machines, hull controllers and ore machines take their power from a wire at their back, from the launcher's start. */
class MachineWiringLaunchTest {

    @Test
    void aGeneratorFeedsACompressorAHabitatAndACrusherWiredAtTheirBacks() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(240, 80, 40);
        while ((level.getGameTime() + 1) % CoalGeneratorBlockEntity.CYCLE != Math.floorMod(pos.asLong(), CoalGeneratorBlockEntity.CYCLE)) pos = pos.south();
        BlockPos wire = pos.above();
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(wire.east(), PressureContent.family(GasMachine.COMPRESSOR).block(Tier.T2).orElseThrow().get().defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.EAST), 3);
        level.setBlock(wire.west(), PressureContent.HABITAT.get().defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.WEST), 3);
        // The crusher of the first ore tier is placed facing north, so its back touches the wire.
        level.setBlock(wire.north(), OreContent.family(OreMachine.CRUSHER).block(OreMachine.CRUSHER.first()).orElseThrow().get().defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), 3);
        // The wire is placed after the generator and all three machines around it are set.
        level.setBlock(wire, ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        // A single coal in fuel slot 0.
        generator.fuel().setItem(0, new ItemStack(Items.COAL));
        // Only one tick is run, which is why the position above was aligned to the generator's
        // cycle.
        launcher.tick(1);

        assertTrue(((GasMachineBlockEntity) level.getBlockEntity(wire.east())).power().supplied(), "the compressor got no power");
        assertTrue(((HullControllerBlockEntity) level.getBlockEntity(wire.west())).power().supplied(), "the habitat got no power");
        assertTrue(((OreMachineBlockEntity) level.getBlockEntity(wire.north())).power().supplied(), "the crusher got no power");
    }
}
