package com.melnevex.tech.electronics;

import com.melnevex.tech.machine.base.FurnaceMachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The electronics frame: holds an etched board and up to four microcontrollers and runs them on
 * power from its pins. It faces the player who placed it (its output pin is the front) and glows
 * (LIT) while its output is on.
 */
public final class ElectronicsFrameBlock extends FurnaceMachineBlock {

    public ElectronicsFrameBlock(BlockBehaviour.Properties properties) {
        // Shares the FRAME_ENTITY registration with ElectronicsFrameBlockEntity's constructor;
        // both must name the same type.
        super(properties, ElectronicsContent.FRAME_ENTITY);
    }
}
