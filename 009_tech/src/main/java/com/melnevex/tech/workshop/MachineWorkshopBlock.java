/*
 * Turns one placed item into a three-block-wide workshop: a CENTER block at the clicked spot,
 * flanked by LEFT and RIGHT parts positioned relative to FACING. Placement checks all three spots
 * first, setPlacedBy then builds the two side parts, and removing any part takes down the rest.
 * Only the center holds the block entity, so anchor() maps any part back to it for opening the
 * menu. rotate and mirror keep the parts consistent when a structure is transformed.
 */
package com.melnevex.tech.workshop;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class MachineWorkshopBlock extends BaseEntityBlock {
    /**
     * Codec the block registry requires from codec(); it rebuilds the block from its properties
     * alone.
     */
    public static final MapCodec<MachineWorkshopBlock> CODEC = simpleCodec(MachineWorkshopBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Which of the three cells this block is, serialized with WorkshopPart's lowercase names.
     */
    public static final EnumProperty<WorkshopPart> PART = EnumProperty.create("part", WorkshopPart.class);

    public MachineWorkshopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, WorkshopPart.CENTER));
    }

    @Override
    protected MapCodec<MachineWorkshopBlock> codec() {
        return CODEC;
    }

    /**
     * Inverse of left() and right(): a LEFT part steps clockwise back to the center, a RIGHT part
     * counter-clockwise. Example, facing NORTH: the LEFT part sits one block WEST of the center,
     * and NORTH clockwise is EAST, which leads back to the center.
     */
    public static BlockPos anchor(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case CENTER -> pos;
            case LEFT -> pos.relative(facing.getClockWise());
            case RIGHT -> pos.relative(facing.getCounterClockWise());
        };
    }

    /**
     * Counter-clockwise of the facing; with facing NORTH this is the block to the WEST.
     */
    public static BlockPos left(BlockPos center, Direction facing) {
        return center.relative(facing.getCounterClockWise());
    }

    /**
     * Clockwise of the facing; with facing NORTH this is the block to the EAST.
     */
    public static BlockPos right(BlockPos center, Direction facing) {
        return center.relative(facing.getClockWise());
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the placer's view direction, so the front faces the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos center = context.getClickedPos();
        BlockState centerState = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PART, WorkshopPart.CENTER);
        BlockPos left = left(center, facing);
        BlockPos right = right(center, facing);
        // All three cells must pass; returning null cancels the whole placement, so a partial
        // workshop is never started from here.
        return canPlacePart(context, center, centerState)
                && canPlacePart(context, left, centerState.setValue(PART, WorkshopPart.LEFT))
                && canPlacePart(context, right, centerState.setValue(PART, WorkshopPart.RIGHT))
                ? centerState
                : null;
    }

    private boolean canPlacePart(BlockPlaceContext context, BlockPos pos, BlockState state) {
        Level level = context.getLevel();
        // Each cell must be inside the build height, in a loaded chunk and inside the world
        // border, be replaceable, stand on a block whose top center can support it, and have no
        // entity inside the part's collision shape.
        return level.isInWorldBounds(pos)
                && level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.getBlockState(pos).canBeReplaced(BlockPlaceContext.at(context, pos, context.getClickedFace()))
                && Block.canSupportCenter(level, pos.below(), Direction.UP)
                && level.isUnobstructed(state, pos, CollisionContext.empty());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The side parts are written only on the server; the client receives them through block
        // updates.
        if (level.isClientSide()) {
            return;
        }

        Direction facing = state.getValue(FACING);
        BlockPos left = left(pos, facing);
        BlockPos right = right(pos, facing);
        boolean leftPlaced = level.setBlock(left, state.setValue(PART, WorkshopPart.LEFT), Block.UPDATE_ALL);
        // RIGHT is only attempted after LEFT succeeded, so a failure never leaves a RIGHT part
        // without a LEFT one.
        boolean rightPlaced = leftPlaced && level.setBlock(right, state.setValue(PART, WorkshopPart.RIGHT), Block.UPDATE_ALL);
        // Rollback: clears whatever was set, including the center, with drops suppressed so
        // nothing is duplicated, then hands back the one item that placement used up unless the
        // player is in creative mode.
        if (!rightPlaced) {
            if (leftPlaced) {
                level.setBlock(left, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            if (placer instanceof Player player && !player.getAbilities().instabuild) {
                stack.grow(1);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Side parts have no block entity, so the interaction is redirected to the center.
        BlockPos center = anchor(pos, state);
        if (level.getBlockEntity(center) instanceof MachineWorkshopBlockEntity workshop) {
            if (!level.isClientSide()) {
                // The center position goes into the open-menu packet; the client-side menu
                // constructor reads it back.
                player.openMenu(workshop, buffer -> buffer.writeBlockPos(center));
            }
            // SUCCESS on both sides, so the client also treats the click as handled.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        BlockPos center = anchor(pos, state);
        Direction facing = state.getValue(FACING);
        // A side part was removed: destroy the center, which in turn runs this method as CENTER
        // and clears the other side part.
        if (state.getValue(PART) != WorkshopPart.CENTER) {
            BlockState centerState = level.getBlockState(center);
            if (centerState.is(this) && centerState.getValue(PART) == WorkshopPart.CENTER) {
                level.destroyBlock(center, false);
            }
            return;
        }

        // removePart skips a cell that no longer holds a matching part, so the side whose removal
        // started the chain is not touched again.
        removePart(level, left(center, facing), facing, WorkshopPart.LEFT);
        removePart(level, right(center, facing), facing, WorkshopPart.RIGHT);
    }

    private void removePart(ServerLevel level, BlockPos pos, Direction facing, WorkshopPart expectedPart) {
        BlockState state = level.getBlockState(pos);
        // Requiring the same facing and the expected part keeps an adjacent, separate workshop
        // from being cleared.
        if (state.is(this) && state.getValue(FACING) == facing && state.getValue(PART) == expectedPart) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the center gets a block entity; it owns the inventory for the whole workshop.
        return state.getValue(PART) == WorkshopPart.CENTER ? new MachineWorkshopBlockEntity(pos, state) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; left() and right() follow it, so the parts stay on their correct
        // sides.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        // Mirroring reverses handedness, so LEFT and RIGHT swap. Example with Mirror.LEFT_RIGHT
        // and facing NORTH: the facing becomes SOUTH, and the WEST cell, which was LEFT, becomes
        // RIGHT, because SOUTH's counter-clockwise side is EAST.
        WorkshopPart part = state.getValue(PART);
        if (part == WorkshopPart.LEFT) {
            part = WorkshopPart.RIGHT;
        } else if (part == WorkshopPart.RIGHT) {
            part = WorkshopPart.LEFT;
        }
        return rotate(state.setValue(PART, part), mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }
}
