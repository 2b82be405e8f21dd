package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The gas cylinder: 50 litres of compressed mix, rated to 200 atm.
 *
 * Gas lives in {@link BreathingGas}, the same component a carried tank uses.
 * {@link #filled} makes a cylinder charged with a mix.
 */
public final class GasCylinderItem extends Item {
    /** The cylinder's volume, in litres. */
    public static final double VOLUME_L = 50.0;
    /** The highest fill pressure, in atm. */
    public static final double RATED_ATM = 200.0;

    /**
     * A cylinder at zero pressure holding air-fraction oxygen and no helium.
     */
    public static final BreathingGas EMPTY = new BreathingGas(
            0.2095, 0, 0, VOLUME_L, RATED_ATM);

    public GasCylinderItem(Item.Properties properties) {
        super(properties);
    }

    /** A cylinder charged with {@code gas} at a gauge pressure. */
    public ItemStack filled(GasMix.Gas gas, double atm) {
        ItemStack stack = new ItemStack(this);
        GasItems.set(stack, new BreathingGas(gas.oxygen(), gas.helium(), atm, VOLUME_L, RATED_ATM));
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        // Below 0.5 atm the cylinder is treated as empty and keeps its plain name.
        if(gas == null || gas.pressureAtm() < 0.5) return super.getName(stack);
        GasMix.Gas g = GasMix.Gas.of(gas);
        // The mix is the cylinder's name.
        return Component.translatable("item.melnevex_tech.gas_cylinder.of", GasText.name(g));
    }

    /** The charge, as a bar under the icon in the mix's colour. */
    public boolean isBarVisible(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        return gas != null && gas.pressureAtm() >= 0.5;
    }

    public int getBarWidth(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        // Bar is 0-13 pixels by fill fraction of rating; e.g. 100 atm of 200 gives 7 (6.5 rounded
        // up).
        return gas == null ? 0 : (int) Math.round(13 * Math.clamp(gas.pressureAtm() / RATED_ATM, 0, 1));
    }

    public int getBarColor(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        // The mask drops any alpha bits, leaving only the RGB colour.
        return gas == null ? 0xFFFFFF : GasText.colour(GasMix.Gas.of(gas)) & 0xFFFFFF;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        BreathingGas gas = GasItems.gas(stack);
        if(gas != null) tooltip.accept(GasText.held(gas).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_tech.gas_cylinder.rating",
                GasText.litres(VOLUME_L), GasText.atm(RATED_ATM)).withStyle(ChatFormatting.DARK_GRAY));
        if(gas == null || gas.pressureAtm() < 0.5) return;
        GasMix.Gas g = GasMix.Gas.of(gas);
        // At or below 5% oxygen the mix is marked unbreathable instead of showing a depth band.
        if(g.oxygen() > 0.05) {
            tooltip.accept(Component.translatable("item.melnevex_tech.gas_cylinder.band",
                    GasText.atm(GasMix.minDepthM(g)),
                    GasText.atm(GasMix.maxDepthM(g))).withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.accept(Component.translatable("item.melnevex_tech.gas_cylinder.not_breathable")
                    .withStyle(ChatFormatting.RED));
        }
    }
}
