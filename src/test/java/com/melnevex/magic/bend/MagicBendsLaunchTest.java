/*
 * Drives the bend, Bloom and anchor code against the overworld of a server started by
 * Launcher.start(false). The pit and lift tests plan a bend with Bends.planPit or Bends.planLift,
 * apply it with Bends.open, then call Bends.settle and check which blocks came back. The planning
 * test checks three cases in which no plan is made. Each test writes its own blocks at its own
 * coordinates, and the anchor tests add to and remove from the list that Anchors.get keeps for the
 * level.
 */
package com.melnevex.magic.bend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.space.Anchors;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.witchery.Bloom;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Ground bent for a while, the gardens a kettle draws on, and the anchor stones, in the launcher's world. */
class MagicBendsLaunchTest {

    /**
     * Every test calls this, so each one goes through Launcher.start(false) and works in that
     * server's overworld.
     */
    private static ServerLevel level() {
        return Launcher.start(false).server().overworld();
    }

    @Test
    void aPitOpensAndSettlesBack() {
        ServerLevel level = level();
        BlockPos top = new BlockPos(40, 70, 40);
        // Lays stone at top, one below it and two below it; flag 3 both updates neighbours and
        // sends the change to clients.
        for (int i = 0; i < 3; i++) level.setBlock(top.below(i), Blocks.STONE.defaultBlockState(), 3);

        // Depth 3 covers the three stones, 10.0 is the hardness limit that a later test lowers to
        // -0.5, and the predicate lets every position be edited.
        Optional<List<BendData.Piece>> plan = Bends.planPit(level, top, 3, 10.0, p -> true);
        assertTrue(plan.isPresent());
        Bends.open(level, plan.get(), 100);
        // The lowest of the three stones is checked, so the whole depth must have opened.
        assertTrue(level.getBlockState(top.below(2)).isAir(), "the pit did not open");

        // Settling with true has to put each moved stone back.
        Bends.settle(level, true);
        assertTrue(level.getBlockState(top.below(2)).is(Blocks.STONE), "the pit did not come back");
    }

    @Test
    void aLiftedBlockBrokenAtItsHeightDoesNotComeBack() {
        ServerLevel level = level();
        BlockPos top = new BlockPos(48, 70, 48);
        level.setBlock(top, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(top.above(), Blocks.AIR.defaultBlockState(), 3);

        Optional<List<BendData.Piece>> plan = Bends.planLift(level, top, 1, 10.0, p -> true);
        assertTrue(plan.isPresent());
        Bends.open(level, plan.get(), 100);
        assertTrue(level.getBlockState(top.above()).is(Blocks.STONE), "the block was not lifted");
        // The lifted block is broken where it now stands, with drops, so settle must not restore
        // it to its old place.
        level.destroyBlock(top.above(), true);

        Bends.settle(level, true);
        assertTrue(level.getBlockState(top).isAir(), "the broken block came back to its place");
    }

    @Test
    void nothingTooHardOrOpenIsPlanned() {
        ServerLevel level = level();
        BlockPos top = new BlockPos(44, 70, 44);
        level.setBlock(top, Blocks.STONE.defaultBlockState(), 3);
        // A negative limit lets no block through, and a predicate that refuses every position
        // allows no edit. Five blocks above the stone nothing was placed, so a pit there would
        // move only air.
        assertTrue(Bends.planPit(level, top, 1, -0.5, p -> true).isEmpty(), "a block harder than allowed was planned");
        assertTrue(Bends.planPit(level, top, 1, 10.0, p -> false).isEmpty(), "a block the caster may not edit was planned");
        assertTrue(Bends.planPit(level, top.above(5), 1, 10.0, p -> true).isEmpty(), "air was planned to move");
    }

    @Test
    void aBareGardenHoldsNoBloom() {
        ServerLevel level = level();
        BlockPos kettle = new BlockPos(60, 71, 60);
        Bloom bloom = Bloom.get(level);
        // Resetting first keeps anything this kettle position gathered in earlier calls from
        // counting.
        bloom.reset(kettle);
        assertEquals(0, bloom.read(level, kettle).cap(), "bare ground grew Bloom");
        assertTrue(!bloom.draw(level, kettle, 1), "a bare garden gave Bloom");
        assertEquals(0L, bloom.read(level, kettle).wiltLeft());
    }

    @Test
    void anchorStonesPairOnlyFarEnoughApart() {
        ServerLevel level = level();
        Anchors anchors = Anchors.get(level);
        BlockPos a = new BlockPos(0, 64, 0);
        anchors.add(a);
        anchors.add(a.offset(4, 0, 0));
        // With the limits 16 and 1024, the stone four blocks off yields null, while the one a
        // hundred blocks off is returned.
        assertEquals(null, anchors.partner(level, a, 16, 1024), "a stone four blocks off held the fold");
        anchors.add(a.offset(100, 0, 0));
        assertEquals(a.offset(100, 0, 0), anchors.partner(level, a, 16, 1024));
        // Takes the far stone off the list again after the check.
        anchors.remove(a.offset(100, 0, 0));
    }

    @Test
    void anchorStonesLoadedWithTheirChunksFindEachOtherAgain() {
        ServerLevel level = level();
        Anchors anchors = Anchors.get(level);
        // Placed about 12000 blocks away from the stones of the other anchor test.
        BlockPos a = new BlockPos(12000, 64, -12000);
        BlockPos b = a.offset(100, 0, 0);
        BlockState stone = SpaceContent.ANCHOR_STONE.get().defaultBlockState();
        try {
            level.setBlock(a, stone, 3);
            level.setBlock(b, stone, 3);
            // After a restart the list is empty, and the stones come back as their chunks load their block entities.
            anchors.remove(a);
            anchors.remove(b);
            // Setting a block entity on each stone is what puts it back on the list, as a chunk
            // load would.
            level.setBlockEntity(new PracticeBlockEntity(a, stone));
            level.setBlockEntity(new PracticeBlockEntity(b, stone));
            assertEquals(b, anchors.partner(level, a, 16, 1024), "a stone loaded with its chunk found no partner");
        } finally {
            // The finally block clears both stones even when the assertion fails.
            level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
