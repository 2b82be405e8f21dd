/*
 * Decides whether a piston extension near a doorway is handled here, and if so carries it out
 * across the doorway. extend resolves the push with the vanilla structure resolver. For each
 * pushed block whose next position is an open doorway, it resolves the crossing, rotates the
 * block's state and walks the far-side line with farLine, keeping one Far per crossing block,
 * keyed by its near position. Only when every check passes does move run. It places moving-piston
 * blocks on both sides, and pushFar shifts each far line at once but returns its neighbour
 * updates, which move runs after the near side's own. A refusal returns before any block is
 * changed.
 */
package com.melnevex.portals.portal.plane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.ExperimentalRedstoneUtils;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;

/**
 * Piston extensions whose pushed blocks cross an open doorway into another
 * place, continuing the push on the far side.
 */
public final class PlanePistons {

    /** Flags used when placing moving-piston blocks. */
    private static final int MOVING_FLAGS = 324;

    /** Flags used when clearing the positions the pushed blocks left. */
    private static final int VACATED_FLAGS = 82;

    /**
     * Holds only static methods and is never instantiated.
     */
    private PlanePistons() {
    }

    /**
     * Handles an extension that pushes blocks through a doorway.
     *
     * @return {@code null} to let the world handle the extension itself,
     *         {@code false} to refuse it, {@code true} when it was performed here.
     */
    public static @Nullable Boolean extend(Level level, BlockPos pistonPos, Direction direction,
            boolean sticky) {
        // Client levels, and pistons with no doorway close by, get null so the world performs its
        // own extension.
        if (!(level instanceof ServerLevel near) || !PortalPlane.near(near, pistonPos, 14)) {
            return null;
        }
        // The resolver is built for an extension, as a vanilla piston builds it; when it cannot
        // resolve, null leaves the world to refuse the push itself.
        PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, direction, true);
        if (!resolver.resolve()) {
            return null;
        }
        List<BlockPos> list = resolver.getToPush();
        // For an extension the resolver's push direction equals direction, so forward and
        // direction name the same way below.
        Direction forward = resolver.getPushDirection();
        // Insertion order keeps the crossings in push-list order, which is the order pushFar later
        // runs them in.
        Map<BlockPos, Far> beyond = new LinkedHashMap<>();
        // Stays false when no pushed block reaches a doorway, and then the push is left to
        // vanilla.
        boolean through = false;
        // Positions this push already occupies on the near side; a far line in
        // the same level may not run into them.
        Set<BlockPos> planes = new HashSet<>();
        // The piston and its head position.
        planes.add(pistonPos.immutable());
        planes.add(pistonPos.relative(direction).immutable());
        for (BlockPos s : list) {
            planes.add(s.immutable());
            // Each pushed block's current and destination positions.
            planes.add(s.relative(forward).immutable());
        }
        for (BlockPos d : resolver.getToDestroy()) {
            planes.add(d.immutable());
        }
        // Far lines that land in a different level share this set instead of planes, so two of
        // them cannot claim the same position.
        Set<BlockPos> claimed = new HashSet<>();
        for (BlockPos s : list) {
            // A block already standing in an open doorway refuses the whole extension.
            if (PortalPlane.open(near, s)) {
                return false;
            }
            BlockPos ahead = s.relative(forward);
            if (PortalPlane.near(near, ahead, 0) && PortalPlane.open(near, ahead)) {
                through = true;
                // Gives the far level, position, direction and turn for a block leaving s along
                // forward; null means there is no usable far side, so the push is refused rather
                // than handed back to vanilla.
                PortalPlane.Crossing gone = PortalPlane.resolve(near, s, forward);
                if (gone == null) {
                    return false;
                }
                BlockState was = level.getBlockState(s);
                // A null rotation result refuses the push.
                BlockState left = gone.turn().rotate(was);
                if (left == null || was.isStickyBlock()) {
                    return false; // sticky blocks are not carried through a doorway
                }
                // The count passed on is the near push size plus the blocks already claimed by
                // earlier far lines. For example, 3 near blocks and one earlier line of 2 give 3 +
                // 3 = 6. A same-level line uses planes, so it cannot run into positions the near
                // push occupies.
                Far chain = farLine(gone, left, list.size() + totalFar(beyond),
                        gone.level() == near ? planes : claimed);
                if (chain == null) {
                    return false;
                }
                // farLine returns a Far with no source; a new one records s, so move can find it
                // by near position.
                beyond.put(s, new Far(s, gone, left, chain.line(), chain.destroy()));
            }
        }
        if (!through) {
            return null;
        }
        move(near, pistonPos, direction, sticky, resolver, beyond);
        return true;
    }

    /**
     * Adds each far line's length plus one. Lines of 2 and 0 give 3 + 1 = 4.
     */
    private static int totalFar(Map<BlockPos, Far> beyond) {
        int n = 0;
        for (Far f : beyond.values()) {
            n += f.line().size() + 1;
        }
        return n;
    }

    /**
     * from is the near source position (null in the value farLine returns). left is the rotated
     * state to place on arrival. line holds the far blocks to shift, in push order. destroy holds
     * at most one popped block, because farLine returns right after adding it.
     */
    private record Far(
            BlockPos from,
            PortalPlane.Crossing gone,
            BlockState left,
            List<BlockPos> line,
            List<BlockPos> destroy
    ) {
    }

    /**
     * Walks the blocks beyond the doorway that the arriving block would push,
     * up to the first air or popped block. Returns {@code null} when the push
     * cannot go ahead there.
     */
    private static @Nullable Far farLine(PortalPlane.Crossing gone, BlockState left,
            int movedHere, Set<BlockPos> forbidden) {
        ServerLevel level = gone.level();
        Direction f = gone.direction();
        List<BlockPos> line = new ArrayList<>();
        List<BlockPos> destroy = new ArrayList<>();
        BlockPos at = gone.pos();
        // The add both claims the position and detects a repeat. Reaching an unloaded position, or
        // one already claimed by the near push or another line, ends the loop and gives null.
        while (level.isLoaded(at) && forbidden.add(at.immutable())) {
            BlockState state = level.getBlockState(at);
            // Air ends the line successfully unless that air is itself an open doorway.
            if (state.isAir()) {
                if (PortalPlane.open(level, at)) {
                    return null;
                }
                return new Far(null, gone, left, line, destroy);
            }
            if (PortalPlane.open(level, at) || state.isStickyBlock()
                    || !PistonBaseBlock.isPushable(state, level, at, f, true, f)) {
                return null;
            }
            // A popped block ends the line; it is broken rather than moved.
            if (state.getPistonPushReaction() == PushReaction.POPPED) {
                destroy.add(at.immutable());
                return new Far(null, gone, left, line, destroy);
            }
            line.add(at.immutable());
            at = at.relative(f);
            // Same total limit as a vanilla piston push, counted across both sides.
            if (movedHere + line.size() + 1 > 12) {
                return null;
            }
        }
        return null;
    }

    /**
     * Performs the extension the way a vanilla piston does, placing blocks that
     * cross the doorway on the far side and running the far-side neighbour
     * updates last.
     */
    private static void move(ServerLevel level, BlockPos pistonPos, Direction direction,
            boolean sticky, PistonStructureResolver resolver, Map<BlockPos, Far> beyond) {
        BlockPos head = pistonPos.relative(direction);
        // Starts with every pushed position. A position is removed once a moving block lands on
        // it, so what remains is exactly what becomes air.
        Map<BlockPos, BlockState> toDelete = new HashMap<>();
        List<BlockPos> pushed = resolver.getToPush();
        List<BlockState> pushedBlocks = new ArrayList<>();
        for (BlockPos p : pushed) {
            BlockState s = level.getBlockState(p);
            pushedBlocks.add(s);
            toDelete.put(p, s);
        }
        List<BlockPos> broken = resolver.getToDestroy();
        // Filled with destroyed states first, then pushed states front to back; the update loops
        // further down read it back in that same order.
        BlockState[] blocks = new BlockState[pushed.size() + broken.size()];
        int movedBlocks = 0;
        for (int i = broken.size() - 1; i >= 0; i--) {
            BlockPos p = broken.get(i);
            BlockState s = level.getBlockState(p);
            BlockEntity be = s.hasBlockEntity() ? level.getBlockEntity(p) : null;
            Block.dropResources(s, level, p, be);
            s.onDestroyedByPushReaction(level, p, direction, level.getFluidState(p));
            blocks[movedBlocks++] = s;
        }
        // pushFar runs now, before the arriving blocks are placed. It must read and shift each far
        // line while the line's first block still stands at the far position that the arrival
        // overwrites.
        List<Runnable> far = new ArrayList<>();
        for (Far f : beyond.values()) {
            far.add(pushFar(f));
        }
        // Walks from the front of the push backwards, so a block is placed only after the one
        // ahead of it has moved.
        for (int i = pushed.size() - 1; i >= 0; i--) {
            BlockPos p = pushed.get(i);
            BlockState s = level.getBlockState(p);
            Far f = beyond.get(p);
            if (f == null) {
                BlockPos newPos = p.relative(direction);
                // Keeps the new position from being cleared to air.
                toDelete.remove(newPos);
                BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, direction);
                level.setBlock(newPos, moving, MOVING_FLAGS);
                level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(newPos, moving, pushedBlocks.get(i),
                        direction, true, false));
            } else {
                // A crossing block arrives at the far position with the far direction, carrying
                // its rotated state. Nothing is placed at its near destination, which is the
                // doorway.
                ServerLevel fl = f.gone().level();
                BlockPos fp = f.gone().pos();
                Direction fd = f.gone().direction();
                BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, fd);
                fl.setBlock(fp, moving, MOVING_FLAGS);
                fl.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(fp, moving, f.left(), fd,
                        true, false));
            }
            // The original near state is kept for the neighbour updates.
            blocks[movedBlocks++] = s;
        }
        // The extending arm: a moving piston block carrying the piston head.
        BlockState armState = Blocks.PISTON_HEAD.defaultBlockState()
                .setValue(PistonHeadBlock.FACING, direction)
                .setValue(PistonHeadBlock.TYPE, sticky ? PistonType.STICKY : PistonType.DEFAULT);
        BlockState armMoving = Blocks.MOVING_PISTON.defaultBlockState()
                .setValue(MovingPistonBlock.FACING, direction)
                .setValue(MovingPistonBlock.TYPE, sticky ? PistonType.STICKY : PistonType.DEFAULT);
        toDelete.remove(head);
        level.setBlock(head, armMoving, MOVING_FLAGS);
        level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(head, armMoving, armState, direction,
                true, true));
        BlockState air = Blocks.AIR.defaultBlockState();
        // All vacated positions are cleared before any shape updates. This way every shape update
        // already sees the final layout.
        for (BlockPos p : toDelete.keySet()) {
            level.setBlock(p, air, VACATED_FLAGS);
        }
        for (Map.Entry<BlockPos, BlockState> e : toDelete.entrySet()) {
            e.getValue().updateIndirectNeighbourShapes(level, e.getKey(), Block.UPDATE_CLIENTS);
            air.updateNeighbourShapes(level, e.getKey(), Block.UPDATE_CLIENTS);
            air.updateIndirectNeighbourShapes(level, e.getKey(), Block.UPDATE_CLIENTS);
        }
        Orientation beginner = ExperimentalRedstoneUtils.initialOrientation(level, resolver.getPushDirection(), null);
        movedBlocks = 0;
        // Reads blocks in fill order: destroyed states, then pushed states.
        for (int i = broken.size() - 1; i >= 0; i--) {
            BlockState s = blocks[movedBlocks++];
            BlockPos p = broken.get(i);
            s.affectNeighborsAfterRemoval(level, p, false);
            s.updateIndirectNeighbourShapes(level, p, Block.UPDATE_CLIENTS);
            level.updateNeighborsAt(p, s.getBlock(), beginner);
        }
        for (int i = pushed.size() - 1; i >= 0; i--) {
            level.updateNeighborsAt(pushed.get(i), blocks[movedBlocks++].getBlock(), beginner);
        }
        level.updateNeighborsAt(head, Blocks.PISTON_HEAD, beginner);
        // Far-side updates run last, after every near-side update.
        far.forEach(Runnable::run);
    }

    /**
     * Moves the far-side line and destroys its popped blocks now, and returns
     * the far-side neighbour updates to be run after the near side's.
     */
    private static Runnable pushFar(Far f) {
        ServerLevel level = f.gone().level();
        Direction fd = f.gone().direction();
        List<BlockState> destroyedStates = new ArrayList<>();
        // The far popped block is broken before the line moves into its place.
        for (BlockPos p : f.destroy()) {
            BlockState s = level.getBlockState(p);
            BlockEntity be = s.hasBlockEntity() ? level.getBlockEntity(p) : null;
            Block.dropResources(s, level, p, be);
            s.onDestroyedByPushReaction(level, p, fd, level.getFluidState(p));
            destroyedStates.add(s);
        }
        List<BlockState> states = new ArrayList<>();
        // Runs back to front. With line g, g+1, g+2, the moves are g+2 to g+3, then g+1 to g+2,
        // then g to g+1. Each old spot is overwritten, and g itself is filled by move's arriving
        // block.
        for (int i = f.line().size() - 1; i >= 0; i--) {
            BlockPos p = f.line().get(i);
            BlockState s = level.getBlockState(p);
            states.add(0, s); // rebuilt in push order for the queued updates
            BlockPos target = p.relative(fd);
            BlockState moving = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, fd);
            level.setBlock(target, moving, MOVING_FLAGS);
            level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(target, moving, s, fd, true, false));
        }
        // The updates are deferred so that move can run them after the near side's.
        return () -> {
            Orientation beginner = ExperimentalRedstoneUtils.initialOrientation(level, fd, null);
            for (int i = 0; i < f.destroy().size(); i++) {
                BlockState s = destroyedStates.get(i);
                BlockPos p = f.destroy().get(i);
                s.affectNeighborsAfterRemoval(level, p, false);
                level.updateNeighborsAt(p, s.getBlock(), beginner);
            }
            for (int i = 0; i < f.line().size(); i++) {
                level.updateNeighborsAt(f.line().get(i), states.get(i).getBlock(), beginner);
            }
            // Notifies around the far position where the arriving moving block was placed.
            level.updateNeighborsAt(f.gone().pos(), Blocks.MOVING_PISTON, beginner);
        };
    }
}
