/*
 * Lists the three discrete part types a board can hold, each with a numeric id, a filter name, its
 * electrical value in fixed units, its pin count and the item that stands for it.
 */
package com.melnevex.tech.electronics;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Builtin discrete components and their electrical values. */
public enum BoardComponent {
    /**
     * The resistor is 96,000 milliohms (96 Ω), the transistor 1 Ω, and the capacitor 24,000 µF
     * with no resistance.
     */
    RESISTOR(1, "resistors", 96_000, 0, 2),
    CAPACITOR(2, "capacitors", 0, 24_000, 2),
    TRANSISTOR(3, "switches", 1_000, 0, 3);

    public final int id;
    public final String filter;
    public final int resistanceMilliohms;
    public final int capacitanceMicrofarads;
    public final int pinCount;

    BoardComponent(int id, String filter, int resistance, int capacitance, int pins) {
        this.id = id;
        this.filter = filter;
        this.resistanceMilliohms = resistance;
        this.capacitanceMicrofarads = capacitance;
        this.pinCount = pins;
    }

    /**
     * Looks up by the declared id rather than the ordinal, so constant order does not matter; an
     * unknown id throws instead of returning null.
     */
    public static BoardComponent fromId(int id) {
        for (BoardComponent value : values()) if (value.id == id) return value;
        throw new IllegalArgumentException("Unknown board component " + id);
    }

    public Item item() {
        return switch (this) {
            case RESISTOR -> ElectronicsContent.RESISTOR.get();
            case CAPACITOR -> ElectronicsContent.CAPACITOR.get();
            case TRANSISTOR -> ElectronicsContent.TRANSISTOR.get();
        };
    }

    public ItemStack stack() {
        return new ItemStack(item());
    }
}
