package com.melnevex.portals.gametest.plane;

import com.melnevex.core.light.LightAccess;
import com.melnevex.portals.portal.plane.PlaneQueue;
import com.melnevex.portals.portal.plane.PortalPlane;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Game tests for how steps, block updates, redstone and comparators behave at a pair of linked
 * doorways.
 */
final class PlaneRedstoneGameTests {

    private PlaneRedstoneGameTests() {
    }

    /**
     * Steps cross only into the front of the opening. Blocks standing in the opening are inert: a
     * redstone block there lights no lamp around it, stone there does not conduct and does not
     * block light, while stone on the rim, which is frame, conducts.
     */
    static void inertOpening(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel world = fixture.world("inert");
        PlaneFixture.Door[] door = new PlaneFixture.Door[2];

        BlockPos lit = new BlockPos(8, 64, 12);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(),
                        "the test world's chunks are not ticking yet"))
                .thenExecute(() -> {
                    door[0] = fixture.door(world, new BlockPos(8, 64, 4), Direction.SOUTH);
                    door[1] = fixture.door(world, new BlockPos(36, 64, 8), Direction.EAST);
                    fixture.link(door[0], door[1]);
                    PlaneFixture.Door a = door[0];
                    PlaneFixture.Door b = door[1];

                    // A step north into the middle of A comes out of B going east.
                    PortalPlane.Crossing into = PortalPlane.resolve(world, a.front(0, 1, 1),
                            Direction.NORTH);
                    helper.assertTrue(into != null,
                            "a step north into the middle of A does not cross");
                    helper.assertTrue(into.level() == world
                                    && into.pos().equals(b.front(0, 1, 1)),
                            "a step into A's middle arrives at " + into.pos().toShortString()
                                    + ", not " + b.front(0, 1, 1).toShortString());
                    helper.assertTrue(into.direction() == Direction.EAST,
                            "the step leaves B going " + into.direction());
                    helper.assertTrue(into.turn().apply(Direction.NORTH) == Direction.EAST,
                            "the pair does not turn north to east");

                    // Columns are mirrored: A's column 1 meets B's column -1.
                    PortalPlane.Crossing offset = PortalPlane.resolve(world,
                            a.front(1, 0, 1), Direction.NORTH);
                    helper.assertTrue(offset != null
                                    && offset.pos().equals(b.front(-1, 0, 1)),
                            "A's column 1 does not meet B's column -1: " + (offset == null
                                    ? "no crossing" : offset.pos().toShortString()));

                    // The crossing into A's middle is reused so the way back starts from where
                    // that step came out, going the opposite way.
                    PortalPlane.Crossing middle = into;
                    PortalPlane.Crossing back = PortalPlane.resolve(world, middle.pos(),
                            middle.direction().getOpposite());
                    helper.assertTrue(back != null && back.pos().equals(a.front(0, 1, 1)),
                            "the way back does not lead to where it started");

                    // Steps from the back face, along the plane, and parallel to it must all
                    // return null; only a step into the front of the opening crosses.
                    helper.assertTrue(PortalPlane.resolve(world, a.behind(0, 1, 1),
                            Direction.SOUTH) == null,
                            "a step into the back of the doorway crosses");
                    helper.assertTrue(PortalPlane.resolve(world, a.cell(1, 1),
                            a.across().getOpposite()) == null,
                            "a step along the plane crosses");
                    helper.assertTrue(PortalPlane.resolve(world, a.front(0, 1, 1), Direction.UP)
                                    == null,
                            "a step that does not enter the plane crosses");

                    // A step into a rim cell with a block in it crosses nothing, and emptying
                    // the cell opens the way again.
                    PlaneFixture.set(world, a.cell(1, 0), Blocks.STONE.defaultBlockState());
                    helper.assertTrue(PortalPlane.resolve(world, a.front(1, 0, 1),
                                    Direction.NORTH) == null,
                            "a step through a rim cell with a block in it crosses");
                    PlaneFixture.set(world, a.cell(1, 0), Blocks.AIR.defaultBlockState());
                    helper.assertTrue(PortalPlane.resolve(world, a.front(1, 0, 1),
                                    Direction.NORTH) != null,
                            "an emptied rim cell does not let the step through again");

                    // Lamps around a redstone block in the opening, and a control lamp beside
                    // another redstone block away from the door.
                    for (BlockPos pos : lampsAround(a)) {
                        PlaneFixture.place(world, pos, Blocks.REDSTONE_LAMP.defaultBlockState());
                    }
                    PlaneFixture.place(world, lit, Blocks.REDSTONE_LAMP.defaultBlockState());
                    // The redstone block stands in the opening cell itself; none of the lamps
                    // around it may light, while the control lamp beside an identical block off
                    // the door must.
                    PlaneFixture.place(world, a.cell(0, 1),
                            Blocks.REDSTONE_BLOCK.defaultBlockState());
                    PlaneFixture.place(world, lit.east(),
                            Blocks.REDSTONE_BLOCK.defaultBlockState());
                })
                .thenIdle(4)
                .thenExecute(() -> {
                    helper.assertTrue(lit(world, lit),
                            "the control lamp beside a redstone block is not lit");
                    for (BlockPos pos : lampsAround(door[0])) {
                        helper.assertFalse(lit(world, pos),
                                "the redstone block standing in the opening lit the lamp at "
                                        + pos.toShortString());
                    }

                    // Stone in the opening does not conduct, stone on the rim does, and stone in
                    // the opening stops no light. Light is checked only without Hard Hoof light.
                    PlaneFixture.Door a = door[0];
                    // The redstone block is replaced by stone in the middle cell, and a second
                    // stone goes on the rim cell beside it so both can be compared on the same
                    // door.
                    PlaneFixture.place(world, a.cell(0, 1), Blocks.STONE.defaultBlockState());
                    PlaneFixture.place(world, a.cell(-1, 1), Blocks.STONE.defaultBlockState());
                    helper.assertFalse(world.getBlockState(a.cell(0, 1))
                                    .isRedstoneConductor(world, a.cell(0, 1)),
                            "stone in the opening still conducts");
                    helper.assertTrue(world.getBlockState(a.cell(-1, 1))
                                    .isRedstoneConductor(world, a.cell(-1, 1)),
                            "stone on the rim, which is frame, does not conduct");
                    // With Hard Hoof light active, light is handled by that system, so the
                    // brightness check runs only under plain block light.
                    if (!LightAccess.of(world).melneVexLight()) {
                        PlaneFixture.place(world, a.front(0, 1, 1),
                                Blocks.GLOWSTONE.defaultBlockState());
                        // The lamp behind the middle cell is cleared so light can be read there.
                        PlaneFixture.place(world, a.behind(0, 1, 1),
                                Blocks.AIR.defaultBlockState());
                    }
                })
                .thenWaitUntil(() -> {
                    if (!LightAccess.of(world).melneVexLight()) {
                        // Glowstone gives level 15 and each block of distance takes one, so
                        // reading at least 13 behind the stone shows light passed straight through
                        // the opening cell rather than around the frame.
                        int stopped = world.getBrightness(LightLayer.BLOCK,
                                door[0].behind(0, 1, 1));
                        helper.assertTrue(stopped >= 13,
                                "the stone in the opening still blocks light: " + stopped
                                        + " behind it");
                    }
                })
                .thenExecute(fixture::succeed);
    }

    /** Lamps around a door's middle cell: in front of it, behind it, above it and beside it. */
    private static BlockPos[] lampsAround(PlaneFixture.Door door) {
        return new BlockPos[]{
                door.front(0, 1, 1), door.behind(0, 1, 1),
                door.cell(0, 2), door.cell(1, 1),
        };
    }

    /**
     * Block updates caused in front of A wait in the queue and then reach the blocks in front of
     * B, but not the blocks behind B.
     */
    static void updatesCross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("updates_a");
        ServerLevel far = fixture.world("updates_b");
        PlaneFixture.Door[] door = new PlaneFixture.Door[2];
        boolean[] observed = {false};
        long[] causedAt = {-1};

        // Remembers whether the observer in front of B has been powered on any tick.
        helper.onEachTick(() -> {
            // door[1] is null until the setup step runs, and the hook starts firing before that.
            if (door[1] != null && far.getBlockState(door[1].front(1, 1, 1))
                    .getOptionalValue(ObserverBlock.POWERED).orElse(false)) {
                observed[0] = true;
            }
        });

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(),
                        "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    door[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    door[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(door[0], door[1]);
                    PlaneFixture.Door b = door[1];

                    // Sand two up in front of and behind B, and an observer in front of B.
                    PlaneFixture.set(far, b.front(0, 2, 1), Blocks.SAND.defaultBlockState());
                    PlaneFixture.set(far, b.behind(0, 2, 1), Blocks.SAND.defaultBlockState());
                    PlaneFixture.set(far, b.front(1, 1, 1),
                            Blocks.OBSERVER.defaultBlockState()
                                    .setValue(ObserverBlock.FACING, b.facing().getOpposite()));
                })
                // Let everything settle.
                .thenIdle(3)
                .thenExecute(() -> {
                    // The observer was placed facing into the plane and should have settled during
                    // the idle ticks; a pulse here would make the later check pass without
                    // anything crossing.
                    helper.assertFalse(observed[0], "the observer fired before anything changed");
                    PlaneFixture.Door a = door[0];
                    // Place stone in front of A; the updates it causes should reach across.
                    PlaneFixture.place(near, a.front(0, 2, 1), Blocks.STONE.defaultBlockState());
                    PlaneFixture.place(near, a.front(-1, 1, 1), Blocks.STONE.defaultBlockState());
                    // Recorded for reference only; the queue check below is what proves the
                    // updates were held back rather than applied in the same tick.
                    causedAt[0] = near.getGameTime();
                    // The changes wait in the queue rather than arriving in the same tick.
                    helper.assertTrue(PlaneQueue.waiting() >= 2,
                            "the changes did not wait to cross: " + PlaneQueue.waiting()
                                    + " waiting");
                    helper.assertTrue(far.getBlockState(door[1].front(0, 2, 1))
                                    .is(Blocks.SAND),
                            "the far sand moved in the same tick");
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(observed[0],
                            "the observer across the doorway did not fire");
                    helper.assertFalse(far.getBlockState(door[1].front(0, 2, 1)).is(Blocks.SAND),
                            "the sand across the doorway did not fall: "
                                    + PlaneFixture.describe(far, door[1].front(0, 2, 1)));
                })
                // The sand behind B stays put, and the fallen sand lands in front of B.
                .thenIdle(10)
                .thenExecute(() -> {
                    helper.assertTrue(far.getBlockState(door[1].behind(0, 2, 1))
                                    .is(Blocks.SAND),
                            "the sand behind the far doorway was updated too");
                    helper.assertTrue(far.getBlockState(door[1].front(0, 0, 1)).is(Blocks.SAND),
                            "the fallen sand did not land on the floor in front of B: "
                                    + PlaneFixture.describe(far, door[1].front(0, 0, 1)));
                    fixture.succeed();
                });
    }

    /**
     * Redstone power crosses the doorway: a redstone block in front of A lights a lamp in front of
     * B and powers dust there, dust levels keep dropping by one across the doorway, and a repeater
     * in front of A strongly powers stone in front of B. Removing the source darkens the dust on
     * both sides, and it stays dark.
     */
    static void redstoneCrosses(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("redstone_a");
        ServerLevel far = fixture.world("redstone_b");
        PlaneFixture.Door[] door = new PlaneFixture.Door[2];
        // Written when the dust is seen dark but not read back; the twenty idle ticks then check
        // that it stays dark instead of flickering back on.
        long[] cleared = {-1};

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(),
                        "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    door[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    door[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(door[0], door[1]);
                    PlaneFixture.Door a = door[0];
                    PlaneFixture.Door b = door[1];

                    // B's side: a lamp in front of the middle, and dust in front of columns -1
                    // and 1.
                    PlaneFixture.place(far, b.front(0, 1, 1), Blocks.REDSTONE_LAMP.defaultBlockState());
                    for (int d = 1; d <= 3; d++) {
                        PlaneFixture.place(far, b.front(-1, 0, d), Blocks.REDSTONE_WIRE.defaultBlockState());
                    }
                    // A's dust, three long.
                    for (int d = 1; d <= 3; d++) {
                        PlaneFixture.place(near, a.front(-1, 0, d), Blocks.REDSTONE_WIRE.defaultBlockState());
                    }
                    for (int d = 1; d <= 2; d++) {
                        PlaneFixture.place(far, b.front(1, 0, d), Blocks.REDSTONE_WIRE.defaultBlockState());
                    }
                    // Across the doorway from A's repeater: stone, and a lamp beside it.
                    PlaneFixture.place(far, b.front(-1, 2, 1), Blocks.STONE.defaultBlockState());
                    PlaneFixture.place(far, b.front(-1, 2, 2), Blocks.REDSTONE_LAMP.defaultBlockState());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    PlaneFixture.Door a = door[0];
                    // A's sources: redstone blocks in front of the middle, in front of column 1
                    // and at the end of A's dust, and a repeater powered by a redstone block.
                    PlaneFixture.place(near, a.front(0, 1, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    PlaneFixture.place(near, a.front(1, 0, 1), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    PlaneFixture.place(near, a.front(-1, 0, 4), Blocks.REDSTONE_BLOCK.defaultBlockState());
                    // The repeater needs a solid block beneath it to stay placed, so the stone
                    // goes in before it and with set rather than place.
                    PlaneFixture.set(near, a.front(1, 2, 1).below(), Blocks.STONE.defaultBlockState());
                    // The repeater faces south; with A facing south, the power it sends leaves
                    // towards the plane into B's stone at column -1, because columns are mirrored.
                    PlaneFixture.place(near, a.front(1, 2, 1),
                            Blocks.REPEATER.defaultBlockState().setValue(RepeaterBlock.FACING, Direction.SOUTH));
                    PlaneFixture.place(near, a.front(1, 2, 2), Blocks.REDSTONE_BLOCK.defaultBlockState());
                })
                .thenWaitUntil(() -> {
                    PlaneFixture.Door a = door[0];
                    PlaneFixture.Door b = door[1];
                    helper.assertTrue(lit(far, b.front(0, 1, 1)),
                            "the lamp across from the redstone block is not lit");
                    // Each dust reads one less than the dust before it, across the doorway too.
                    assertPower(helper, far, b.front(-1, 0, 1), 15, "dust across from a redstone block");
                    assertPower(helper, far, b.front(-1, 0, 2), 14, "the next dust");
                    assertPower(helper, near, a.front(-1, 0, 1), 13, "dust at the plane, three from its source");
                    assertPower(helper, far, b.front(1, 0, 1), 12, "dust continuing it across the doorway");
                    assertPower(helper, far, b.front(1, 0, 2), 11, "the next dust across");
                    // The repeater strongly powers the stone across the plane, which lights the
                    // lamp beside it.
                    helper.assertTrue(lit(far, b.front(-1, 2, 2)),
                            "the lamp beside the stone the repeater powers across the plane is not lit: "
                                    + PlaneFixture.describe(near, a.front(1, 2, 1)) + ", strong power into the stone "
                                    + far.getDirectSignalTo(b.front(-1, 2, 1)));
                })
                // Remove the source at the end of A's dust.
                .thenExecute(() -> PlaneFixture.place(near, door[0].front(-1, 0, 4),
                        Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> {
                    // The dust goes dark on both sides.
                    assertPower(helper, near, door[0].front(-1, 0, 1), 0, "dust at the plane after its source went");
                    assertPower(helper, far, door[1].front(1, 0, 1), 0, "dust across the doorway after the source went");
                    cleared[0] = near.getGameTime();
                })
                // And it stays dark.
                .thenIdle(20)
                .thenExecute(() -> {
                    // Dust that relit itself through the doorway would show here, since each side
                    // could otherwise keep powering the other.
                    for (int d = 1; d <= 3; d++) {
                        assertPower(helper, near, door[0].front(-1, 0, d), 0, "A's dust 20 ticks after going dark");
                    }
                    for (int d = 1; d <= 2; d++) {
                        assertPower(helper, far, door[1].front(1, 0, d), 0, "B's dust 20 ticks after going dark");
                    }
                    fixture.succeed();
                });
    }

    /**
     * A comparator in front of A reads a chest in front of B, filling and emptying.
     */
    static void comparatorReadsAcross(GameTestHelper helper) {
        PlaneFixture fixture = PlaneFixture.open(helper, 600);
        ServerLevel near = fixture.world("comparator_a");
        ServerLevel far = fixture.world("comparator_b");
        PlaneFixture.Door[] door = new PlaneFixture.Door[2];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(),
                        "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    door[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    door[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(door[0], door[1]);
                    PlaneFixture.Door a = door[0];
                    PlaneFixture.Door b = door[1];

                    // A chest to read in front of B, and in front of A a comparator facing the
                    // plane with a lamp behind it.
                    PlaneFixture.place(far, b.front(0, 0, 1), Blocks.CHEST.defaultBlockState());
                    PlaneFixture.place(near, a.front(0, 0, 2), Blocks.REDSTONE_LAMP.defaultBlockState());
                    // Facing north means the comparator's input side is towards the plane and its
                    // output goes to the lamp at depth 2.
                    PlaneFixture.place(near, a.front(0, 0, 1),
                            Blocks.COMPARATOR.defaultBlockState().setValue(ComparatorBlock.FACING, Direction.NORTH));
                })
                .thenIdle(4)
                .thenExecute(() -> {
                    // An empty chest gives a comparator signal of zero, so the comparator must be
                    // unpowered before any items go in.
                    helper.assertFalse(powered(near, door[0].front(0, 0, 1)),
                            "the comparator reads something from an empty chest");
                    ChestBlockEntity chest = (ChestBlockEntity) far.getBlockEntity(door[1].front(0, 0, 1));
                    helper.assertTrue(chest != null, "the chest across the doorway has no block entity");
                    // A full stack in one slot gives a signal above zero, which is enough to power
                    // the comparator.
                    chest.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    // setChanged makes the chest notify neighbours, and that update has to reach
                    // across the doorway for the comparator to read it again.
                    chest.setChanged();
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(powered(near, door[0].front(0, 0, 1)),
                            "the comparator does not see the chest filling across the doorway");
                    helper.assertTrue(lit(near, door[0].front(0, 0, 2)),
                            "the comparator's lamp is not lit");
                })
                .thenExecute(() -> {
                    ChestBlockEntity chest = (ChestBlockEntity) far.getBlockEntity(door[1].front(0, 0, 1));
                    // Emptying is checked as well, so a comparator that locked on after one
                    // reading does not pass.
                    chest.clearContent();
                    chest.setChanged();
                })
                .thenWaitUntil(() -> helper.assertFalse(powered(near, door[0].front(0, 0, 1)),
                        "the comparator does not see the chest emptying across the doorway"))
                .thenExecute(fixture::succeed);
    }

    /** Whether the block at pos is a lit lamp; false for a block without the property. */
    static boolean lit(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getOptionalValue(RedstoneLampBlock.LIT).orElse(false);
    }

    /**
     * False for a block with no POWERED property, such as air after the comparator is broken.
     */
    static boolean powered(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getOptionalValue(ComparatorBlock.POWERED).orElse(false);
    }

    /** Asserts a redstone dust's power, reading -1 where there is no dust. */
    static void assertPower(GameTestHelper helper, ServerLevel level, BlockPos pos,
                            int expected, String what) {
        BlockState state = level.getBlockState(pos);
        // -1 marks a missing dust, so a broken or unplaced wire shows in the message rather than
        // reading as 0 power.
        int power = state.getOptionalValue(RedstoneWireBlock.POWER).orElse(-1);
        helper.assertTrue(power == expected, what + " has power " + power + ", not " + expected
                + " (" + PlaneFixture.describe(level, pos) + ")");
    }
}
