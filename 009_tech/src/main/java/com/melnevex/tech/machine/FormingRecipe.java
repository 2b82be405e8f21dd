package com.melnevex.tech.machine;

import com.melnevex.core.CoreItems;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What the coal metal former makes: each process takes {@link #inputCount} of its input and gives
 * its result after {@link #ticks} ticks of burning fuel. The player picks the process on the
 * former's screen; the constants are the JEI pages, in this order.
 */
public enum FormingRecipe {
    /**
     * Arguments: key, input item, input count, output, output count, ticks. The ordinals are the
     * menu's button ids and its recipe reading, so reordering changes both.
     */
    IRON_PLATE("iron_plate", Items.IRON_INGOT, 1, CoreItems.IRON_PLATE, 1, 200),
    COPPER_WIRE("copper_wire", Items.COPPER_INGOT, 1, CoreItems.COPPER_WIRE, 3, 100),
    IRON_GEAR("iron_gear", Items.IRON_INGOT, 4, CoreItems.IRON_GEAR, 1, 300);

    /** Unique among the constants: the JEI page and the saved choice go by it. */
    public final String key;
    /** The stock shown for the process; the former takes exactly this item. */
    public final Item previewInput;
    public final int inputCount;
    /**
     * A supplier, resolved each time result() is called.
     */
    private final Supplier<? extends Item> output;
    public final int outputCount;
    /** Burning ticks one process takes. */
    public final int ticks;

    FormingRecipe(String key, Item input, int inputCount, Supplier<? extends Item> output, int outputCount, int ticks) {
        this.key = key;
        this.previewInput = input;
        this.inputCount = inputCount;
        this.output = output;
        this.outputCount = outputCount;
        this.ticks = ticks;
    }

    /**
     * Checks only the item; the count is checked by the former.
     */
    public boolean accepts(ItemStack stack) {
        return stack.is(previewInput);
    }

    /** A fresh stack of one process's output. */
    public ItemStack result() {
        return new ItemStack(output.get(), outputCount);
    }

    public static FormingRecipe byKey(String key) {
        for (FormingRecipe r : values()) if (r.key.equals(key)) return r;
        // An unknown key gives the iron plate rather than failing, so the caller always gets a
        // process.
        return IRON_PLATE;
    }
}
