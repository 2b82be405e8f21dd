package com.melnevex.tech.reality;

import com.melnevex.tech.machine.base.FurnaceMachineBlock;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The block of the dimension creator, the matter printer and the zone projector. */
public final class RealityMachineBlock extends FurnaceMachineBlock {

    /**
     * The entity type comes as a supplier because the blocks are built before the entity types
     * that name them.
     */
    public RealityMachineBlock(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> type) {
        super(properties, type);
    }
}
