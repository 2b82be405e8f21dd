package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * One tier's figures for a family of machines: the tier and its stats, which tooltips, the
 * preview HUD and JEI read.
 */
public interface TierSpec {

    /**
     * The tier these figures belong to. TierTable refuses a spec whose tier differs from the one
     * it was computed for.
     */
    Tier tier();

    /** The figures shown for this tier, each marked with the direction that counts as better. */
    List<TierStat> stats();

    /** One line with every stat, e.g. "pace 12 items/min · draw 40 W". */
    default MutableComponent summary() {
        MutableComponent line = Component.empty();
        List<TierStat> stats = stats();
        for (int i = 0; i < stats.size(); i++) {
            // The dot goes only between stats. One stat gives no dot, and no stats give an empty
            // line.
            if (i > 0) line.append(" \u00b7 ");
            line.append(stats.get(i).line());
        }
        return line;
    }
}
