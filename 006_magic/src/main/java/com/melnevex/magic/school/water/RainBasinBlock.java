package com.melnevex.magic.school.water;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Rain Basin, the water practice block. It gathers Spring Salt from rain falling into it
 * under the open sky, and more slowly from water standing beside it.
 */
public final class RainBasinBlock extends PracticeBlock {

    /** Salt a minute in rain under the open sky. */
    public static final double RAIN = 1.0;
    /** Salt a minute from water beside it, rain or not. */
    public static final double STANDING = 0.25;

    public RainBasinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public School school() { return School.WATER; }
    @Override public Item reagent() { return ElementsContent.SPRING_SALT.get(); }

    static boolean rainedOn(ServerLevel level, BlockPos pos) {
        // Rain is tested in the space above the basin, so the basin itself must be open to the sky
        // there.
        return level.isRainingAt(pos.above());
    }

    static boolean besideWater(ServerLevel level, BlockPos pos) {
        // Only the four side neighbours count; water above or below the basin gives nothing. The
        // fluid tag matches both flowing and still water.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(pos.relative(d)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /** The rate from rain and standing water; they add. */
    public static double rateAt(boolean rain, boolean water) {
        // Rain and standing water together give 1.25 Salt a minute.
        return (rain ? RAIN : 0.0) + (water ? STANDING : 0.0);
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        return rateAt(rainedOn(level, pos), besideWater(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        boolean rain = rainedOn(level, pos);
        boolean water = besideWater(level, pos);
        if (!rain && !water) return say("basin.dry", reagentName());
        // With both rain and water, the message uses the rain wording but reports the summed rate.
        return say(rain ? "basin.rain" : "basin.standing", perMinute(rateAt(rain, water)), reagentName());
    }
}
