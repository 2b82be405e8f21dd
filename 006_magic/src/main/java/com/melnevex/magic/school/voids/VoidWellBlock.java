package com.melnevex.magic.school.voids;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Void school's practice block.
 *
 * <p>Below {@link #FLOOR_BAND} blocks above its dimension's minimum height
 * the well works at {@link #DEEP} times its base rate, and in the End it is
 * deep everywhere.
 */
public final class VoidWellBlock extends PracticeBlock {

    /** Base rate, anywhere. */
    public static final double BASE = 0.25;

    /** Rate multiplier when deep. */
    public static final double DEEP = 3.0;

    /**
     * Blocks above the dimension's minimum height that count as deep.
     * Measured from the dimension's floor, not from 0.
     */
    public static final int FLOOR_BAND = 32;

    public VoidWellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.VOID;
    }

    @Override
    public Item reagent() {
        return VoidContent.NULL_ASH.get();
    }

    /** Whether the well works at the deep rate here. */
    public static boolean deep(ServerLevel level, BlockPos pos) {
        // The End counts as deep at every height.
        return level.dimension() == Level.END
                || pos.getY() < level.getMinY() + FLOOR_BAND;
    }

    /** The rate at a given depth. */
    public static double rateAt(boolean deep) {
        // The rate is 0.25 anywhere and 0.75 when deep.
        return BASE * (deep ? DEEP : 1.0);
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity block) {
        return rateAt(deep(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity block) {
        boolean deep = deep(level, pos);
        // The explanation shows the rate at the same depth test that rate() uses, so the two
        // always agree.
        return say(deep ? "well.deep" : "well.anywhere",
                perMinute(rateAt(deep)), reagentName(), FLOOR_BAND);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos,
                            RandomSource random) {
        // A lit well emits portal particles on about one display tick in three. They drift
        // downward toward the block.
        if (state.getValue(LIT) && random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.PORTAL,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    (random.nextDouble() - 0.5) * 0.6, -0.6,
                    (random.nextDouble() - 0.5) * 0.6);
        }
    }
}
