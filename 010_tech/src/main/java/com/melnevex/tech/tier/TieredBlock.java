package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

/** A block that is one tier of a {@link TierFamily}; kits move it to the family's next tier. */
public interface TieredBlock {

    Tier tier();

    /**
     * The family whose specs and next tier apply to this block.
     */
    TierFamily<?, ?> tierFamily();
}
