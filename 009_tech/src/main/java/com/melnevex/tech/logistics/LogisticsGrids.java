package com.melnevex.tech.logistics;

import com.melnevex.tech.grid.GridKind;

/** The grid kinds for logistics. */
public final class LogisticsGrids {
    /**
     * Only the static grid kinds are used; no instance is ever made.
     */
    private LogisticsGrids() {}

    /** Item pipe segments: any segment joins any neighbouring segment. */
    public static final GridKind ITEM_PIPES = new GridKind("item_pipes",
            s -> s.getBlock() instanceof ItemPipeBlock,
            GridKind.JoinRule.ALWAYS, 256);

    /** Item tanks: neighbours join only when they are the same block. */
    public static final GridKind ITEM_TANKS = new GridKind("item_tanks",
            s -> s.getBlock() instanceof ItemTankBlock,
            (a, b, side) -> a.getBlock() == b.getBlock(), 4096);

    /** Fluid tanks: same shape as item tanks. */
    public static final GridKind FLUID_TANKS = new GridKind("fluid_tanks",
            s -> s.getBlock() instanceof FluidTankBlock,
            (a, b, side) -> a.getBlock() == b.getBlock(), 4096);
}
