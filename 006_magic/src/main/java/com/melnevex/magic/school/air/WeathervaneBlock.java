package com.melnevex.magic.school.air;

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
 * The Weathervane: an air practice block. It works only under the open sky; its rate grows
 * with the altitude and doubles in rain or thunder, up to a cap.
 */
public final class WeathervaneBlock extends PracticeBlock {
    /** Rate in calm weather at the level line. */
    public static final double BASE = 0.25;
    /** Added per metre of altitude above the level line (y=63). */
    public static final double PER_METRE_UP = 0.005;
    /** The most the weathervane ever pays. */
    public static final double MOST = 3.0;

    public WeathervaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public School school() { return School.AIR; }
    @Override public Item reagent() { return ElementsContent.STILL_FEATHER.get(); }

    /** Blocks above the level line; never negative. */
    static int altitude(BlockPos pos) { return Math.max(0, pos.getY() - 63); }

    /** Rate at the given altitude, doubled in wind, capped at {@link #MOST}. */
    public static double rateAt(int altitude, boolean wind) {
        // The wind doubling is applied before the cap. For example, at 100 blocks up: calm gives
        // 0.75, wind gives 1.5. Wind reaches the 3.0 cap at 250 blocks up.
        return Math.min(MOST, (BASE + PER_METRE_UP * altitude) * (wind ? 2 : 1));
    }

    /** Rain or thunder. */
    static boolean wind(ServerLevel level) {
        return level.isRaining() || level.isThundering();
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Sky is checked from the block above, so a roof directly overhead stops the vane. A
        // roofed vane pays nothing.
        return level.canSeeSky(pos.above()) ? rateAt(altitude(pos), wind(level)) : 0.0;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Has the same sky check as rate(), so the explanation always matches what the vane
        // actually pays.
        if (!level.canSeeSky(pos.above())) return say("vane.roofed", reagentName());
        return say(wind(level) ? "vane.wind" : "vane.calm",
                perMinute(rateAt(altitude(pos), wind(level))), reagentName(), altitude(pos));
    }
}
