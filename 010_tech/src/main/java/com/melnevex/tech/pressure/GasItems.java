package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;

import java.util.Locale;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The one reading of the breathing-gas component on item stacks, so every
 * user agrees on what's in a tank.
 */
public final class GasItems {
    private GasItems() {}

    /** What the stack holds, or null for an empty stack or one with no gas. */
    public static @Nullable BreathingGas gas(ItemStack stack) {
        // An empty stack reports no gas even if the component is still set.
        if(stack.isEmpty()) return null;
        return stack.get(CoreEnvironment.BREATHING_GAS);
    }

    /** True when the stack carries a breathing gas at all. */
    public static boolean holdsGas(ItemStack stack) {
        return gas(stack) != null;
    }

    /** The highest pressure the stack's gas can be filled to, or 0 with none. */
    public static double ratedAtm(ItemStack stack) {
        BreathingGas gas = gas(stack);
        // maxFillAtm() comes from the gas itself, so a stack with none rates 0.
        return gas == null ? 0 : gas.maxFillAtm();
    }

    public static void set(ItemStack stack, BreathingGas gas) {
        stack.set(CoreEnvironment.BREATHING_GAS, gas);
    }

    /** A cylinder's contents, read: a mix at a pressure, or "empty" below half an atm. */
    public static String describe(BreathingGas gas) {
        // Same 0.5 atm empty threshold as the cylinder's name and bar, so all readings agree.
        if(gas.pressureAtm() < 0.5) return "empty";
        return GasMix.name(GasMix.Gas.of(gas)) + ", "
                + String.format(Locale.ROOT, "%.0f atm", gas.pressureAtm());
    }
}
