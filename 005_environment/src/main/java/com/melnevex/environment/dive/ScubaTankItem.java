/*
 * Reads a tank's gas from its BreathingGas component and turns it into the item bar and the
 * tooltip. Every display method goes through gas(), so a stack without the component shows as an
 * empty tank. The bar scales the pressure against the maximum fill. The tooltip adds the mix name,
 * the fill, the planned minutes at walking RMV, and the mix's sea-water depth window from GasMix.
 */
package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Units;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A scuba tank. Its state lives in the {@link BreathingGas} component; the item is equippable on the
 * chest slot.
 */
public final class ScubaTankItem extends Item {
    // bar palette, blue → amber → red
    static final int FULL  = 0x5FB8FF;
    /**
     * The bar turns amber at or below one third of the maximum fill and red at or below one tenth.
     */
    static final int THIRD = 0xFFB319;
    static final int LOW   = 0xFF4D4D;
    /** Planning RMV for the tooltip's "lasts" line: the walking rate. */
    static final double PLAN_RMV = GasMix.RMV_WALK;

    public ScubaTankItem(Item.Properties properties) {
        super(properties);
    }

    /** The contained gas, or {@link Diving#EMPTY_TANK} when the stack has none. */
    public static BreathingGas gas(ItemStack stack) {
        BreathingGas gas = stack.get(CoreEnvironment.BREATHING_GAS);
        return gas != null ? gas : Diving.EMPTY_TANK;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is always shown, so even an empty tank displays a zero-width red bar.
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        BreathingGas gas = gas(stack);
        // Scales the fill to the 13-pixel bar; max(1.0, …) keeps a zero fill limit from dividing
        // by zero, and the clamp caps an overfilled tank. For example, 100 of 200 atm gives
        // round(6.5) = 7.
        return Math.clamp(Math.round(13.0 * gas.pressureAtm() / Math.max(1.0, gas.maxFillAtm())), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        BreathingGas gas = gas(stack);
        double fraction = gas.pressureAtm() / Math.max(1.0, gas.maxFillAtm());
        // For example, 50 of 200 atm is 0.25, which shows amber; 20 of 200 is exactly 0.1, which
        // fails the > test and shows red.
        return fraction > 1.0 / 3.0 ? FULL : (fraction > 0.1 ? THIRD : LOW);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.getItem() != newStack.getItem(); // pressure changes don't replay it
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String key = "item.melnevex_environment.scuba_tank";
        BreathingGas gas = gas(stack);
        GasMix mix = GasMix.of(gas);
        tooltip.accept(Component.translatable(key + ".fill",
            mix.name(), Math.round(gas.pressureAtm()), Math.round(gas.maxFillAtm()))
            .withStyle(ChatFormatting.AQUA));
        // Usable litres at 1 atm gate the duration line; when they are zero, the tooltip says
        // empty instead.
        if (gas.usableLitres(1.0) > 0) {
            // durations at the surface and at the ambient pressure of 10 m and 30 m of sea water
            tooltip.accept(Component.translatable(key + ".lasts",
                String.format(Locale.ROOT, "%,d", Math.round(gas.surfaceLitres())),
                Math.round(gas.minutesLeft(1.0, PLAN_RMV)),
                Math.round(gas.minutesLeft(1.9940357852882702, PLAN_RMV)),
                Math.round(gas.minutesLeft(3.982107355864811, PLAN_RMV)))
                .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.accept(Component.translatable(key + ".empty").withStyle(ChatFormatting.GRAY));
        }
        GasMix.Window window = mix.seaWindow();
        // A positive floor means the mix is hypoxic at the surface, so both ends of the window are
        // shown; for example, 10% oxygen reaches ppO2 0.16 only at 1.6 atm, about 6 m.
        if (window.minM() > 0.0) {
            tooltip.accept(Component.translatable(key + ".window.hypoxic",
                Units.metres(window.minM()), Units.metres(window.maxM()), GasMix.limitName(window.limit()))
                .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.accept(Component.translatable(key + ".window",
                Units.metres(window.maxM()), GasMix.limitName(window.limit()))
                .withStyle(ChatFormatting.GRAY));
        }
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
