package com.melnevex.magic.school.earth;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Standing Stone — the Earth practice. It gives nothing under open sky;
 * below the sea line its rate grows with depth, and {@code why} names what
 * stands between the player and growth.
 */
public final class StandingStoneBlock extends PracticeBlock {

    /** Rate at the sea line (y 63); each block deeper adds
     *  {@link #PER_METRE_DOWN}, up to {@link #MOST}. */
    public static final double BASE = 0.25;
    public static final double PER_METRE_DOWN = 0.01;
    public static final double MOST = 2;

    public StandingStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public School school() {
        return School.EARTH;
    }

    @Override
    public Item reagent() {
        return ElementsContent.DEEP_GRIT.get();
    }

    static int depth(BlockPos pos) {
        // Blocks at or above y 63 count as depth zero.
        return Math.max(0, 63 - pos.getY());
    }

    /** Rate at the given depth below the sea line. */
    public static double rateAt(int depth) {
        // The cap is reached at 175 blocks deep: 0.25 + 0.01·175 = 2; at depth 40 the rate is
        // 0.65.
        return Math.min(MOST, BASE + PER_METRE_DOWN * depth);
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        // Any view of the sky from the block above gives zero, however deep the block is.
        return level.canSeeSky(pos.above()) ? 0 : rateAt(depth(pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity be) {
        if (level.canSeeSky(pos.above())) {
            return say("stone.sky", reagentName());
        }
        // The same depth and rate as rate() are shown, so the message matches what the block
        // gives.
        return say("stone.deep", perMinute(rateAt(depth(pos))), reagentName(), depth(pos));
    }
}
