package com.melnevex.tech.electricity;

import com.melnevex.tech.machine.base.FurnaceMachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The coal generator: burns coal into 24 V on the wire. Glows (LIT) while burning. */
public final class CoalGeneratorBlock extends FurnaceMachineBlock {

    /**
     * Its block entity type is handed to the furnace machine base.
     */
    public CoalGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties, ElectricityContent.GENERATOR_ENTITY);
    }
}
