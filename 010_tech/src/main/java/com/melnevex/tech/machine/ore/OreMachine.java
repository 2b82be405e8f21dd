package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;

import java.util.Locale;

import net.minecraft.world.item.crafting.RecipeType;

/**
 * The kinds of ore machine: the hammer mill and the crusher turn raw ore into crushed ore, the
 * ore washer turns crushed ore into washed ore with a byproduct.
 *
 * {@link #first} is the entry tier; each kind carries its watts and pace at that tier.
 */
public enum OreMachine {
    /**
     * Each entry: first tier, that tier's watts and items a minute, whether it has a byproduct
     * slot, and the output units per unit of ore; other tiers come from OreMachineTier.table.
     */
    // First tiers as OreShots shows each machine at its lowest (mill 2, crusher 3, washer 4); the
    // mill's 15 a minute is the 4 s per item its shot counts on, its 1.5 the two ores for three of
    // OreRecipe.yield's example (the mill's shot needs two).
    HAMMER_MILL(Tier.T2, 20, 15, false, 1.5),
    /**
     * The entry order is part of the menu's network data, because OreMachineBlock sends ordinal().
     * Reordering, inserting or removing entries changes what a client decodes. Renaming an entry
     * changes its id() and with it the registry ids: HAMMER_MILL gives "hammer_mill".
     */
    CRUSHER(Tier.T3, 60, 12, false, 2),
    ORE_WASHER(Tier.T4, 80, 12, true, 1);

    private final Tier first;
    private final double watts, perMinute;
    private final boolean byproducts;
    private final double yield;

    OreMachine(Tier first, double watts, double perMinute, boolean byproducts, double yield) {
        this.first = first;
        this.watts = watts;
        this.perMinute = perMinute;
        this.byproducts = byproducts;
        this.yield = yield;
    }

    /** The kind's lower-case id. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public Tier first() {
        return first;
    }

    /** Watts at the entry tier. */
    double wattsAtFirst() {
        return watts;
    }

    /** Items a minute at the entry tier. */
    double perMinuteAtFirst() {
        return perMinute;
    }

    /** Whether the machine has a byproduct slot. */
    public boolean byproducts() {
        return byproducts;
    }

    /** Output units per unit of ore. */
    public double yield() {
        return yield;
    }

    /** This machine's own recipe type. */
    public RecipeType<OreRecipe> recipeType() {
        // Calling this initialises OreContent, whose static block fills the type map.
        return OreContent.recipeType(this);
    }
}
