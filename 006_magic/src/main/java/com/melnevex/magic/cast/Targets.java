package com.melnevex.magic.cast;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a spell will strike: the entities and blocks it affects, the struck face and point, and
 * whether it sweeps an area.
 */
public record Targets(List<LivingEntity> entities, List<BlockPos> blocks, Direction face,
                      Vec3 point, boolean area) {

    /**
     * Copies both lists, so a later change to the caller's lists cannot alter the record, and the
     * record's lists cannot be modified.
     */
    public Targets {
        entities = List.copyOf(entities);
        blocks = List.copyOf(blocks);
    }

    /** The position in front of a struck block — above it for an area, otherwise beside the struck face. */
    public BlockPos front(BlockPos struck) {
        // An area sweep always builds on top of the block; a single strike builds out from the
        // struck face, so face must be set when area is false.
        return area ? struck.above() : struck.relative(face);
    }
}
