package com.melnevex.tech.machine;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The coal metal former: presses ingots into plates, wire and gears while coal burns in it. It
 * faces the player who placed it (FACING) and glows while burning (LIT), as a furnace does.
 */
public final class CoalMetalFormerBlock extends FurnaceMachineBlock {

    /**
     * The block entity type comes from FORMER_ENTITY; getTicker ticks only entities of exactly
     * that type.
     */
    public CoalMetalFormerBlock(BlockBehaviour.Properties properties) {
        super(properties, MelneVexTech.FORMER_ENTITY);
    }
}
