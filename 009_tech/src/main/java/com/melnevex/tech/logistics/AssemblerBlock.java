package com.melnevex.tech.logistics;

import com.melnevex.tech.machine.base.FurnaceMachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The furnace-style assembler block, with a tier: crafts from the item tanks beside it. */
public final class AssemblerBlock extends FurnaceMachineBlock {

    /** {@code tier} is the number in the block's name; every tier crafts alike so far. */
    public AssemblerBlock(int tier, BlockBehaviour.Properties properties) {
        // The tier is not passed on; every tier uses the same block entity type.
        super(properties, LogisticsContent.ASSEMBLER_ENTITY);
    }
}
