/*
 * Game test checking that pistons push blocks through a linked doorway. Setup builds three push
 * lanes beside one door pair: a log push that should cross, a push stopped by obsidian on the far
 * side, and a slime block push that should not cross. The sequence powers all three pistons in one
 * step, waits for the log to arrive, idles, then checks the two refused pushes and that both
 * planes are empty. A per-tick watcher counts the log across both worlds and keeps only the first
 * tick where that count is not one.
 */
package com.melnevex.portals.gametest.plane;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Pistons pushing across the plane. */
final class PlanePistonGameTests {
    /**
     * Only static test bodies live here, so no instance is made.
     */
    private PlanePistonGameTests() {}

    /**
     * A piston pushes a log across the doorway: the log comes out turned with the doorway, pushes
     * the dirt beyond it on, and the stone behind it follows. Obsidian across the plane blocks a
     * push, and a slime block is not pushed across. No block may be left in either plane, and the
     * log is in exactly one world on every tick.
     */
    static void pistonsCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("pistons_a");
        ServerLevel far = fixture.world("pistons_b");
        PlaneFixture.Door[] doors = new PlaneFixture.Door[2];
        String[] miscount = new String[] {null};
        helper.onEachTick(() -> {
            // Skips ticks before setup fills the doors, and stops once a miscount is recorded so
            // the earliest tick is reported.
            if (doors[1] == null || miscount[0] != null) {
                return;
            }
            // The log, standing or carried by a moving piston, must be counted exactly once
            // across both worlds.
            int logs = logs(near, doors[0]) + logs(far, doors[1]);
            if (logs != 1) {
                miscount[0] = "tick " + helper.getTick() + ": " + logs + " logs";
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    // The near door faces south and the far door east; the test expects a log
                    // lying along Z to come out lying along X.
                    doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(doors[0], doors[1]);
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    // A log along the push axis with stone behind it, and dirt across the doorway.
                    PlaneFixture.set(
                            near,
                            a.front(0, 0, 1),
                            Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
                    // Stone at depth 2 and the piston at depth 3 make the pushed line log then
                    // stone, with the far dirt at depth 1 as the next block past the plane.
                    PlaneFixture.set(near, a.front(0, 0, 2), Blocks.STONE.defaultBlockState());
                    PlaneFixture.set(far, b.front(0, 0, 1), Blocks.DIRT.defaultBlockState());
                    PlaneFixture.place(near, a.front(0, 0, 3), piston());
                    // Stone pushed against obsidian across the plane, and a slime block pushed
                    // toward the plane.
                    PlaneFixture.set(near, a.front(-1, 0, 1), Blocks.STONE.defaultBlockState());
                    PlaneFixture.set(far, b.front(1, 0, 1), Blocks.OBSIDIAN.defaultBlockState());
                    PlaneFixture.place(near, a.front(-1, 0, 2), piston());
                    PlaneFixture.set(near, a.front(1, 2, 1), Blocks.SLIME_BLOCK.defaultBlockState());
                    PlaneFixture.place(near, a.front(1, 2, 2), piston());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    PlaneFixture.Door a = doors[0];
                    // Each redstone block powers one piston: depth 4 behind the log piston,
                    // lateral -2 beside the blocked piston, and lateral 2 at height 2 beside the
                    // slime piston, so all three get power in the same step.
                    PlaneFixture.place(near, a.front(0, 0, 4), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    PlaneFixture.place(near, a.front(-2, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    PlaneFixture.place(near, a.front(2, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
                })
                .thenWaitUntil(() -> {
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    // A finished push means the log is at far depth 1 on axis X, the dirt has
                    // moved on to far depth 2, the stone has moved into near depth 1 and the
                    // piston is extended.
                    BlockState arrived = far.getBlockState(b.front(0, 0, 1));
                    helper.assertTrue(
                            arrived.is(Blocks.OAK_LOG),
                            "the log did not come out of the far doorway: " + PlaneFixture.describe(
                                    far, b.front(0, 0, 1)));
                    helper.assertTrue(
                            arrived.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.X,
                            "the log did not turn with the doorway: " + arrived);
                    helper.assertTrue(
                            far.getBlockState(b.front(0, 0, 2)).is(Blocks.DIRT), "the dirt across the doorway was not pushed on: " + PlaneFixture.describe(far, b.front(0, 0, 2)));
                    helper.assertTrue(near.getBlockState(a.front(0, 0, 1)).is(Blocks.STONE), "the stone behind the log did not follow it");
                    helper.assertTrue(
                            near.getBlockState(a.front(0, 0, 3)).getValue(PistonBaseBlock.EXTENDED), "the piston did not extend");
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    helper.assertTrue(
                            near.getBlockState(a.front(-1, 0, 1)).is(Blocks.STONE), "the push against obsidian across the plane moved the stone");
                    helper.assertFalse(
                            near.getBlockState(a.front(-1, 0, 2)).getValue(PistonBaseBlock.EXTENDED), "the piston pushing against obsidian across the plane extended");
                    helper.assertTrue(far.getBlockState(b.front(1, 0, 1)).is(Blocks.OBSIDIAN), "the obsidian moved");

                    helper.assertTrue(
                            near.getBlockState(a.front(1, 2, 1)).is(Blocks.SLIME_BLOCK), "the slime block was pushed across the plane");
                    helper.assertFalse(
                            near.getBlockState(a.front(1, 2, 2)).getValue(PistonBaseBlock.EXTENDED), "the piston pushing a slime block across the plane extended");
                    helper.assertTrue(
                            far.getBlockState(b.front(-1, 2, 1)).isAir(), "something arrived across from the slime block");
                    // Covers every plane cell, laterals -1 to 1 and heights 0 to 2, in both
                    // worlds.
                    for (int lateral = -1; lateral <= 1; lateral++) {
                        for (int up = 0; up <= 2; up++) {
                            helper.assertTrue(
                                    near.getBlockState(a.cell(lateral, up)).isAir(),
                                    "a block was left in A's plane at " + a.cell(lateral, up).toShortString());
                            helper.assertTrue(
                                    far.getBlockState(b.cell(lateral, up)).isAir(),
                                    "a block was left in B's plane at " + b.cell(lateral, up).toShortString());
                        }
                    }
                    helper.assertTrue(miscount[0] == null, "the log was not in exactly one world: " + miscount[0]);
                    fixture.succeed();
                });
    }

    /**
     * Facing north points each piston in this layout at the near door's plane.
     */
    private static BlockState piston() {
        return Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, Direction.NORTH);
    }

    /** Logs in the push volume around one door: standing, or carried by a moving piston. */
    private static int logs(ServerLevel level, PlaneFixture.Door door) {
        int logs = 0;
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int up = 0; up <= 2; up++) {
                // Depth runs from -1 to 4 along the door's facing, so with three laterals and
                // three heights each door scans 54 cells, from one cell behind the plane to four
                // in front.
                for (int depth = -1; depth <= 4; depth++) {
                    BlockPos pos = door.cell(lateral, up).relative(door.facing(), depth);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.OAK_LOG)) {
                        logs++;
                    } else if (state.is(Blocks.MOVING_PISTON)
                            && level.getBlockEntity(pos) instanceof PistonMovingBlockEntity moving
                            && moving.getMovedState().is(Blocks.OAK_LOG)) {
                        logs++;
                    }
                }
            }
        }
        return logs;
    }
}
