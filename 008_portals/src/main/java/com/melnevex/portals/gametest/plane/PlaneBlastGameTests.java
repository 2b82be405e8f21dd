/*
 * Checks that an explosion just in front of a linked doorway in one test world reaches the far
 * world through PlaneQueue, one tick later, and only on the far doorway's front side.
 * explosionsCross builds two worlds through PlaneFixture and waits for their chunks to tick. It
 * then places and links the doorways, lays a six-block dirt slab as a detector, adds marker blocks
 * and two motionless pigs, and detonates. dirtLeft measures how much of the slab the crossing
 * blast removed, and pig places the witness animals. Cleanup runs through fixture.succeed, or
 * through the fixture's tick hook if an assertion aborts the sequence.
 */
package com.melnevex.portals.gametest.plane;

import com.melnevex.portals.portal.plane.PlaneQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** A blast must wait its turn like everything else, and must stop at the far side of the doorway. */
final class PlaneBlastGameTests {

    private PlaneBlastGameTests() {
    }

    /** An explosion in the near world reaches the far world through the doorway, but not in the same tick. */
    static void explosionsCross(final GameTestHelper helper) {
        // The fixture tears its worlds down once the helper's tick reaches 597 (600 minus 3), so
        // this count is tied to the test's time limit.
        final PlaneFixture fixture = PlaneFixture.open(helper, 600);
        final ServerLevel near = fixture.world("blast_a");
        final ServerLevel far = fixture.world("blast_b");
        // Arrays hold values that later lambdas need, because the doors and pigs only exist after
        // the first execute step.
        final PlaneFixture.Door[] doors = new PlaneFixture.Door[2];
        final Pig[] pigs = new Pig[2];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(fixture.ready(), "the test worlds' chunks are not ticking yet"))
                .thenExecute(() -> {
                    doors[0] = fixture.door(near, new BlockPos(8, 64, 4), Direction.SOUTH);
                    doors[1] = fixture.door(far, new BlockPos(4, 64, 8), Direction.EAST);
                    fixture.link(doors[0], doors[1]);
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    // Three lateral cells by two depths, two blocks up, give the six detector
                    // blocks that dirtLeft counts.
                    for (int lateral = -1; lateral <= 1; lateral++) {
                        for (int depth = 1; depth <= 2; depth++) {
                            PlaneFixture.set(far, b.front(lateral, 2, depth), Blocks.DIRT.defaultBlockState());
                        }
                    }
                    // These three markers must all survive: one far out in front of the far door,
                    // one behind it, and one behind the near door, two blocks from the blast
                    // centre.
                    PlaneFixture.set(far, b.front(0, 1, 8), Blocks.DIRT.defaultBlockState());
                    PlaneFixture.set(far, b.behind(0, 1, 1), Blocks.DIRT.defaultBlockState());
                    PlaneFixture.set(near, a.behind(0, 1, 1), Blocks.DIRT.defaultBlockState());
                    // The pig in front of the far door should take damage; the one behind it must
                    // not.
                    pigs[0] = pig(far, b.front(0, 0, 2));
                    pigs[1] = pig(far, b.behind(0, 0, 2));
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // The blast centre is one block in front of the near aperture and one block
                    // up, inside the doorway's opening.
                    BlockPos centre = doors[0].front(0, 1, 1);
                    near.explode(
                            null,
                            centre.getX() + 0.5,
                            centre.getY() + 0.5,
                            centre.getZ() + 0.5,
                            3.0F,
                            Level.ExplosionInteraction.TNT);
                    // Right after explode, the far share is only queued, so the slab must still
                    // hold all 6 blocks. The next step waits until at least 3 of them are gone.
                    helper.assertTrue(PlaneQueue.waiting() >= 1, "the far part of the explosion is not waiting to cross");
                    helper.assertTrue(dirtLeft(far, doors[1]) == 6, "the far side was hit in the same tick");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        dirtLeft(far, doors[1]) <= 3,
                        "the explosion broke only " + (6 - dirtLeft(far, doors[1]))
                                + " of the six dirt blocks across the doorway"))
                .thenIdle(2)
                .thenExecute(() -> {
                    PlaneFixture.Door a = doors[0];
                    PlaneFixture.Door b = doors[1];
                    helper.assertTrue(far.getBlockState(b.front(0, 1, 8)).is(Blocks.DIRT),
                            "the blast reached eight blocks past the far plane");
                    helper.assertTrue(far.getBlockState(b.behind(0, 1, 1)).is(Blocks.DIRT),
                            "the blast broke a block behind the far doorway");
                    helper.assertTrue(near.getBlockState(a.behind(0, 1, 1)).is(Blocks.DIRT),
                            "the blast went on through the plane into the world behind the near doorway");
                    // A pig killed outright also counts as hurt.
                    helper.assertTrue(!pigs[0].isAlive() || pigs[0].getHealth() < pigs[0].getMaxHealth(),
                            "the pig in front of the far doorway was not hurt");
                    helper.assertTrue(pigs[1].isAlive() && pigs[1].getHealth() == pigs[1].getMaxHealth(),
                            "the pig behind the far doorway was hurt");
                    for (Pig pig : pigs) {
                        pig.discard();
                    }
                    fixture.succeed();
                });
    }

    /** Dirt left in the detector slab — it can only be removed if the blast crossed the far plane. */
    private static int dirtLeft(final ServerLevel level, final PlaneFixture.Door door) {
        // Returns 6 while the slab is untouched and 0 once every block is broken.
        int left = 0;
        for (int lateral = -1; lateral <= 1; lateral++) {
            for (int depth = 1; depth <= 2; depth++) {
                if (level.getBlockState(door.front(lateral, 2, depth)).is(Blocks.DIRT)) {
                    left++;
                }
            }
        }
        return left;
    }

    private static Pig pig(final ServerLevel level, final BlockPos feet) {
        // create can return null, so the method throws here rather than fail later in setPos.
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        if (pig == null) {
            throw new IllegalStateException("no pig was made");
        }
        // Without AI the pig cannot walk, so it stays on the side of the door where it was placed.
        pig.setNoAi(true);
        pig.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        level.addFreshEntity(pig);
        return pig;
    }

}
