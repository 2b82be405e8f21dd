/*
 * Runs two game tests over a linked pair of worlds: water flowing through a wall doorway, and
 * items moving through hoppers, a dropper and a ceiling doorway. Each test waits for the fixture
 * to report ready. It then builds its doors and blocks in one step, and after that alternates
 * waits and assertions in a helper sequence. An onEachTick watcher runs beside the sequence and
 * writes only the first violation it sees into a one-slot array, which the last step asserts is
 * still null. The watcher does nothing until the last door slot is filled, so ticks before setup
 * are ignored.
 */
package com.melnevex.portals.gametest.plane;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The fluid and container crossings. */
final class PlaneFlowGameTests {
    /**
     * Only static test bodies live here, reached through the map in PlaneGameTests, so no instance
     * is ever made.
     */
    private PlaneFlowGameTests() {}

    /**
     * Water flows across the doorway as a stream and runs on down the far channel. A source beside
     * the stream across the plane must not turn it into a third source, the channel must refill from
     * the plane, and removing the near source must dry the far side. No fluid may ever stand in
     * either doorway's plane.
     */
    static void fluidsCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("fluids_a");
        ServerLevel far = fixture.world("fluids_b");
        // The doors are filled in the setup step, which runs only after the chunks tick; the array
        // lets the tick lambda see them once set, and an empty second slot tells the watcher that
        // setup has not run yet.
        PlaneFixture.Door[] doors = new PlaneFixture.Door[2];
        // One-slot holder the lambda can write into; only the first wet plane cell found is kept,
        // so the final message names the earliest one.
        String[] wet = new String[] {null};
        helper.onEachTick(() -> {
            if (doors[1] == null) {
                return;
            }
            // Checks the three plane cells at lateral -1, 0 and 1 on the bottom row of each
            // doorway, in both worlds, on every tick after setup.
            for (int lateral = -1; lateral <= 1; lateral++) {
                if (!near.getFluidState(doors[0].cell(lateral, 0)).isEmpty() && wet[0] == null) {
                    wet[0] = PlaneFixture.describe(near, doors[0].cell(lateral, 0));
                }
                if (!far.getFluidState(doors[1].cell(lateral, 0)).isEmpty() && wet[0] == null) {
                    wet[0] = PlaneFixture.describe(far, doors[1].cell(lateral, 0));
                }
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    // The two doors face different directions, south and east, so the far channel
                    // is laid out along b's own front rather than a's.
                    doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(doors[0], doors[1]);
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    // A cup of stone around the near source, open only toward the doorway, and a
                    // walled channel running away from the far doorway.
                    for (int lateral : new int[] {1, -1}) {
                        PlaneFixture.set(near, a.front(lateral, 0, 1), Blocks.STONE.defaultBlockState());
                    }
                    PlaneFixture.set(near, a.front(0, 0, 2), Blocks.STONE.defaultBlockState());
                    // Walls at lateral 1 and -1 for depths 1 to 8 keep the far water one block
                    // wide, so its level falls by exactly one per block down the channel.
                    for (int depth = 1; depth <= 8; depth++) {
                        for (int lateral : new int[] {1, -1}) {
                            PlaneFixture.set(far, b.front(lateral, 0, depth), Blocks.STONE.defaultBlockState());
                        }
                    }
                    // A source right at the doorway: no flow angle to get wrong.
                    PlaneFixture.place(near, a.front(0, 0, 1), Blocks.WATER.defaultBlockState());
                })
                // Flowing water crossing the plane becomes a level-7 stream across the doorway.
                .thenWaitUntil(() -> {
                    // Water drops one level per block from a source's 8, so the near source at
                    // depth 1 should give 7 at far depth 1 if the crossing costs no level, then 6
                    // at depth 2 and 5 at depth 3, which the second check reads.
                    FluidState arrived = far.getFluidState(doors[1].front(0, 0, 1));
                    helper.assertTrue(
                            arrived.is(FluidTags.WATER) && !arrived.isSource() && arrived.getAmount() == 7,
                            "the water across the doorway is " + arrived + ", not flowing water of level 7");
                    // And it did not stop at the crossing: it runs on down B's own channel.
                    helper.assertTrue(
                            far.getFluidState(doors[1].front(0, 0, 3)).getAmount() == 5,
                            "the far water did not run on down the channel: "
                                    + PlaneFixture.describe(far, doors[1].front(0, 0, 3)) + "; "
                                    + PlaneFixture.describe(far, doors[1].front(0, 0, 2)) + "; "
                                    + PlaneFixture.describe(far, doors[1].front(0, 0, 1)) + "; "
                                    + PlaneFixture.describe(far, doors[1].cell(0, 0)) + "; "
                                    + PlaneFixture.describe(near, doors[0].cell(0, 0)) + "; "
                                    + PlaneFixture.describe(near, doors[0].front(0, 0, 1)) + "; wet "
                                    + wet[0]);
                })
                // A source across the plane, a source beside the cell: the cell must stay a
                // stream.
                .thenExecute(() -> PlaneFixture.place(far, doors[1].front(0, 0, 2), Blocks.WATER.defaultBlockState()))
                .thenIdle(30)
                .thenExecute(() -> {
                    FluidState between = far.getFluidState(doors[1].front(0, 0, 1));
                    helper.assertFalse(
                            between.isSource(),
                            "a source across the plane and one beside the cell made a third source: " + between);
                    helper.assertTrue(between.getAmount() == 7, "the cell between the two sources is " + between);
                    // Remove the far source: the channel must refill from the plane.
                    PlaneFixture.place(far, doors[1].front(0, 0, 2), Blocks.AIR.defaultBlockState());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        far.getFluidState(doors[1].front(0, 0, 2)).getAmount() == 6,
                        "the channel did not refill from the plane: "
                                + PlaneFixture.describe(far, doors[1].front(0, 0, 2))))
                .thenExecute(() -> PlaneFixture.place(near, doors[0].front(0, 0, 1), Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> {
                    helper.assertTrue(
                            far.getFluidState(doors[1].front(0, 0, 1)).isEmpty(),
                            "the far water did not dry up when its source went: "
                                    + PlaneFixture.describe(far, doors[1].front(0, 0, 1)));
                    helper.assertTrue(
                            far.getFluidState(doors[1].front(0, 0, 4)).isEmpty(),
                            "the far channel did not dry up: "
                                    + PlaneFixture.describe(far, doors[1].front(0, 0, 4)));
                })
                .thenExecute(() -> {
                    // Checked last so the watcher has covered the whole run, including the drying
                    // phase.
                    helper.assertTrue(wet[0] == null, "fluid stood in a doorway's plane: " + wet[0]);
                    fixture.succeed();
                });
    }

    /**
     * Items cross doorways through containers without being duplicated or lost: a hopper and a
     * dropper feed chests across the wall doorway, and a hopper under the ceiling doorway picks up
     * an apple floating in its far side. The totals are checked on every tick.
     */
    static void containersCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("containers_a");
        ServerLevel far = fixture.world("containers_b");
        PlaneFixture.Door[] doors = new PlaneFixture.Door[4]; // 0,1 the wall door; 2,3 the ceiling door
        // The ceiling door lies flat at this position facing down, and the pickup hopper sits
        // directly below it.
        BlockPos ceiling = new BlockPos(40, 70, 8);
        BlockPos pickupHopper = ceiling.below();
        String[] miscount = new String[] {null};
        helper.onEachTick(() -> {
            // Stops after the first miscount so the message keeps the earliest bad tick.
            if (doors[3] == null || miscount[0] != null) {
                return;
            }
            // Cobblestone is summed only from the near hopper and the far chest, so any
            // cobblestone that ends up as a loose item entity counts as lost.
            int cobble = count(near, doors[0].front(0, 0, 1), Items.COBBLESTONE)
                    + count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE);
            // Dirt is summed from the dropper, the far chest and loose dirt near each of them, so
            // a shot still in flight keeps the total at 3.
            int dirt = count(near, doors[0].front(1, 0, 1), Items.DIRT)
                    + count(far, doors[1].front(-1, 0, 1), Items.DIRT)
                    + loose(near, doors[0].front(1, 0, 1), Items.DIRT)
                    + loose(far, doors[1].front(-1, 0, 1), Items.DIRT);
            // The apple counts whether it floats loose in the far world, lies loose near the
            // hopper in the near world, or has been taken into the hopper.
            int apples = count(near, pickupHopper, Items.APPLE)
                    + loose(far, doors[3].front(0, 1, 1), Items.APPLE)
                    + loose(near, pickupHopper, Items.APPLE);
            // At setup the hopper holds 5 cobblestone, the dropper 3 dirt and the apple floats
            // loose, so every total matches; a crossing that copies or drops an item moves one
            // total and records the tick.
            if (cobble != 5 || dirt != 3 || apples != 1) {
                miscount[0] = "tick " + helper.getTick() + ": " + cobble + " cobblestone (5), " + dirt
                        + " dirt (3), " + apples + " apples (1)";
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(doors[0], doors[1]);
                    // The near ceiling door is linked to an upright east-facing door in the far
                    // world, so the hopper under the ceiling reaches into a wall doorway on the
                    // far side.
                    doors[2] = fixture.flatDoor(near, ceiling, Direction.DOWN);
                    doors[3] = fixture.door(far, new BlockPos(36, 64, 8), Direction.EAST);
                    fixture.link(doors[2], doors[3]);
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    // All of this happens in one tick, so the watcher's first look already sees
                    // the five cobblestone, three dirt and one apple in place.
                    PlaneFixture.place(far, b.front(0, 0, 1), Blocks.CHEST.defaultBlockState());
                    PlaneFixture.place(far, b.front(-1, 0, 1), Blocks.CHEST.defaultBlockState());
                    // Facing north points the hopper's output at the doorway, and the test expects
                    // all five cobblestone in the far chest at depth 1.
                    PlaneFixture.place(near, a.front(0, 0, 1), Blocks.HOPPER.defaultBlockState().setValue(
                            HopperBlock.FACING, Direction.NORTH));
                    container(near, a.front(0, 0, 1)).setItem(0, new ItemStack(Items.COBBLESTONE, 5));
                    // The dropper at near lateral 1 also faces the doorway; its shot is expected
                    // in the far chest at lateral -1, so lateral positions mirror across the link.
                    PlaneFixture.place(near, a.front(1, 0, 1), Blocks.DROPPER.defaultBlockState().setValue(
                            DispenserBlock.FACING, Direction.NORTH));
                    container(near, a.front(1, 0, 1)).setItem(0, new ItemStack(Items.DIRT, 3));
                    // Default state; it is filled only by what it picks up from the ceiling
                    // doorway above.
                    PlaneFixture.place(near, pickupHopper, Blocks.HOPPER.defaultBlockState());
                    // An apple floating in the far doorway that opens through the ceiling above the hopper.
                    ItemEntity apple = new ItemEntity(far, 37.5, 65.25, 8.5, new ItemStack(Items.APPLE));
                    // No gravity and zero velocity keep the apple where it was spawned, so only
                    // the hopper's pickup through the ceiling can move it.
                    apple.setNoGravity(true);
                    apple.setDeltaMovement(Vec3.ZERO);
                    far.addFreshEntity(apple);
                })
                .thenIdle(2)
                .thenExecute(() -> PlaneFixture.place(
                        near, doors[0].front(1, 0, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenWaitUntil(() -> {
                    // Retried each tick until all three transfers have happened, or the test runs
                    // out of time.
                    helper.assertTrue(
                            count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE) == 5,
                            "the chest across the doorway holds "
                                    + count(far, doors[1].front(0, 0, 1), Items.COBBLESTONE) + " of the hopper's 5 cobblestone");
                    helper.assertTrue(
                            count(far, doors[1].front(-1, 0, 1), Items.DIRT) == 1,
                            "the dropper's shot did not land in the chest across the doorway");
                    helper.assertTrue(
                            count(near, pickupHopper, Items.APPLE) == 1,
                            "the hopper under the ceiling doorway did not pick up the apple");
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    helper.assertTrue(miscount[0] == null, "an item was counted on both sides, or lost: " + miscount[0]);
                    // 2 is the 3 dirt loaded in setup minus the single expected shot.
                    helper.assertTrue(
                            count(near, doors[0].front(1, 0, 1), Items.DIRT) == 2, "the dropper fired more than once");
                    fixture.succeed();
                });
    }

    /**
     * Used only in setup, where a missing container must fail the test at once rather than read as
     * empty.
     */
    private static Container container(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof Container container) {
            return container;
        }
        throw new IllegalStateException("no container at " + PlaneFixture.describe(level, pos));
    }

    /**
     * Returns 0 when no container is at the position, so during the run a missing block shows up
     * as a miscount rather than an exception.
     */
    private static int count(ServerLevel level, BlockPos pos, Item item) {
        return level.getBlockEntity(pos) instanceof Container container ? container.countItem(item) : 0;
    }

    /**
     * Adds up the stack sizes of living item entities of this item within three blocks of the
     * block at pos, in the given level only; one dirt item two blocks from the dropper adds 1.
     */
    private static int loose(ServerLevel level, BlockPos pos, Item item) {
        int total = 0;
        for (ItemEntity entity : level.getEntitiesOfClass(
                ItemEntity.class, new AABB(pos).inflate(3.0), Entity::isAlive)) {
            if (entity.getItem().is(item)) {
                total += entity.getItem().getCount();
            }
        }
        return total;
    }
}
