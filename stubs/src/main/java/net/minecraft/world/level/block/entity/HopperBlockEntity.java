// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;

/** A hopper's block entity: what it pulls from and pushes to. */
public class HopperBlockEntity {
    /** The container or handler at a face; the stand-in's blocks hold no inventories. */
    public static ContainerOrHandler getContainerOrHandlerAt(Level level, BlockPos pos, Direction side) {
        return ContainerOrHandler.EMPTY;
    }
}
