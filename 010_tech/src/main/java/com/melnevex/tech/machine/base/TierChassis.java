package com.melnevex.tech.machine.base;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-tier occlusion shapes of the machine chassis, rotated for each horizontal facing.
 */
public final class TierChassis {

    /** Occlusion shapes by tier (index = tier - 1), keyed by facing. */
    private static final List<Map<Direction, VoxelShape>> OCCLUSION = List.of(
            // Tier 1: a full block.
            Shapes.rotateHorizontal(Shapes.block()),
            // Tier 2: inset body with bottom, middle and top plates.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(1, 1, 1, 15, 15, 15),
                    Block.box(0, 0, 0, 16, 1, 16),
                    Block.box(0, 5, 0, 16, 6, 16),
                    Block.box(0, 15, 0, 16, 16, 16))),
            // Tier 3: stepped body, corner posts and three pins on the step.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(1.5, 0, 1.5, 14.5, 16, 11),
                    Block.box(1.5, 0, 11, 14.5, 12, 14.5),
                    Block.box(0, 0, 0, 1.5, 16, 1.5),
                    Block.box(0, 0, 14.5, 1.5, 16, 16),
                    Block.box(14.5, 0, 0, 16, 16, 1.5),
                    Block.box(14.5, 0, 14.5, 16, 16, 16),
                    Block.box(3, 12, 12, 5, 15.5, 14),
                    Block.box(7, 12, 12, 9, 15.5, 14),
                    Block.box(11, 12, 12, 13, 15.5, 14))),
            // Tier 4: inset body between bottom and top plates.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(0, 0, 0, 16, 1.5, 16),
                    Block.box(0, 14.5, 0, 16, 16, 16),
                    Block.box(1, 1.5, 1, 15, 14.5, 15))),
            // Tier 5: inset body, corner posts and a band around the sides.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(1, 0, 1, 15, 16, 15),
                    Block.box(0, 0, 0, 2, 16, 2),
                    Block.box(0, 0, 14, 2, 16, 16),
                    Block.box(14, 0, 0, 16, 16, 2),
                    Block.box(14, 0, 14, 16, 16, 16),
                    Block.box(2, 5, 0, 14, 6, 1),
                    Block.box(2, 5, 15, 14, 6, 16),
                    Block.box(0, 5, 2, 1, 6, 14),
                    Block.box(15, 5, 2, 16, 6, 14))),
            // Tier 6: plates, a narrowed body and fins along both sides.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(0, 0, 0, 16, 1, 16),
                    Block.box(0, 15, 0, 16, 16, 16),
                    Block.box(2, 1, 0, 14, 15, 16),
                    Block.box(0, 1, 2.5, 2, 15, 3.25),
                    Block.box(14, 1, 2.5, 16, 15, 3.25),
                    Block.box(0, 1, 5, 2, 15, 5.75),
                    Block.box(14, 1, 5, 16, 15, 5.75),
                    Block.box(0, 1, 7.5, 2, 15, 8.25),
                    Block.box(14, 1, 7.5, 16, 15, 8.25),
                    Block.box(0, 1, 10, 2, 15, 10.75),
                    Block.box(14, 1, 10, 16, 15, 10.75),
                    Block.box(0, 1, 12.5, 2, 15, 13.25),
                    Block.box(14, 1, 12.5, 16, 15, 13.25))),
            // Tier 7: cross-shaped body between bottom and top plates.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(0, 1.5, 1.5, 16, 14.5, 14.5),
                    Block.box(1.5, 1.5, 0, 14.5, 14.5, 16),
                    Block.box(0, 0, 0, 16, 1.5, 16),
                    Block.box(0, 14.5, 0, 16, 16, 16))),
            // Tier 8: inset body, corner posts and a top rim.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(1, 0, 1, 15, 15, 15),
                    Block.box(0, 0, 0, 2, 16, 2),
                    Block.box(0, 0, 14, 2, 16, 16),
                    Block.box(14, 0, 0, 16, 16, 2),
                    Block.box(14, 0, 14, 16, 16, 16),
                    Block.box(2, 15, 0, 14, 16, 2),
                    Block.box(2, 15, 14, 14, 16, 16),
                    Block.box(0, 15, 2, 2, 16, 14),
                    Block.box(14, 15, 2, 16, 16, 14))),
            // Tier 9: plates, an inset body and a thin band around the sides.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(0, 0, 0, 16, 1, 16),
                    Block.box(0, 15, 0, 16, 16, 16),
                    Block.box(1.5, 1, 1.5, 14.5, 15, 14.5),
                    Block.box(0, 5, 0, 16, 6, 0.75),
                    Block.box(0, 5, 15.25, 16, 6, 16),
                    Block.box(0, 5, 0.75, 0.75, 6, 15.25),
                    Block.box(15.25, 5, 0.75, 16, 6, 15.25))),
            // Tier 10: inset body, upper and lower corner blocks and a top cap.
            Shapes.rotateHorizontal(Shapes.or(
                    Block.box(1, 0, 1, 15, 15, 15),
                    Block.box(0, 12, 0, 2, 16, 2),
                    Block.box(0, 12, 14, 2, 16, 16),
                    Block.box(14, 12, 0, 16, 16, 2),
                    Block.box(14, 12, 14, 16, 16, 16),
                    Block.box(0, 0, 0, 2, 3, 2),
                    Block.box(0, 0, 14, 2, 3, 16),
                    Block.box(14, 0, 0, 16, 3, 2),
                    Block.box(14, 0, 14, 16, 3, 16),
                    Block.box(5, 15, 5, 11, 16, 11))));

    private TierChassis() {
    }

    /** The occlusion shape for a tier (clamped to the known tiers) facing the given way. */
    public static VoxelShape occlusion(int tier, Direction facing) {
        // The tier is clamped before indexing, so tier 0 or below uses tier 1 and anything past
        // the list uses the last tier; the index is tier - 1.
        Map<Direction, VoxelShape> byFacing = OCCLUSION.get(Math.clamp(tier, 1, OCCLUSION.size()) - 1);
        // A facing with no entry, such as up or down, falls back to the north shape, so this never
        // returns null when the map holds north.
        return byFacing.getOrDefault(facing, byFacing.get(Direction.NORTH));
    }
}
