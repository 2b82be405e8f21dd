package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Gas naming, number formatting and tooltip colours, shared across stations. */
public final class GasText {

    private GasText() {}

    /** The name of a mix: air, a pure gas, nitrox, heliox or trimix. */
    public static MutableComponent name(GasMix.Gas gas) {
        if (gas.isAir()) {
            return Component.translatable("gas.melnevex_tech.air");
        }
        // Shares are rounded to whole percents first, so 99.4 % oxygen already counts as pure.
        int o = (int) Math.round(gas.oxygen() * 100);
        int h = (int) Math.round(gas.helium() * 100);
        if (o >= 99) {
            return Component.translatable("gas.melnevex_tech.oxygen");
        }
        if (h >= 99) {
            return Component.translatable("gas.melnevex_tech.helium");
        }
        if (o == 0 && h == 0) {
            return Component.translatable("gas.melnevex_tech.nitrogen");
        }
        if (h == 0) {
            return Component.translatable("gas.melnevex_tech.nitrox", o);
        }
        // Under half a percent nitrogen, a helium mix is named heliox instead of trimix.
        if (gas.nitrogen() < 0.005) {
            return Component.translatable("gas.melnevex_tech.heliox", o, h);
        }
        return Component.translatable("gas.melnevex_tech.trimix", o, h);
    }

    /** The held gas with its pressure and surface litres, or empty below half an atmosphere. */
    public static MutableComponent held(BreathingGas gas) {
        // Below half an atmosphere, a vessel reads as empty.
        if (gas.pressureAtm() < 0.5) {
            return Component.translatable("gas.melnevex_tech.empty");
        }
        return Component.translatable(
                "gas.melnevex_tech.held",
                name(GasMix.Gas.of(gas)),
                atm(gas.pressureAtm()),
                litres(gas.surfaceLitres()));
    }

    /** Whole atmospheres once they're large, one decimal down low. */
    public static String atm(double atm) {
        return atm >= 10 ? String.format(Locale.ROOT, "%.0f", atm) : String.format(Locale.ROOT, "%.1f", atm);
    }

    public static String litres(double surfaceLitres) {
        // The comma flag adds grouping separators; Locale.ROOT keeps the output the same
        // everywhere.
        return String.format(Locale.ROOT, "%,.0f", surfaceLitres);
    }

    public static String percent(double share) {
        return String.format(Locale.ROOT, "%.0f%%", share * 100);
    }

    /** Tooltip tint for a gas mix. */
    public static int colour(GasMix.Gas gas) {
        // Checks run in order, so a mix over half helium is tinted as helium even if it also has
        // oxygen.
        if (gas.helium() > 0.5) {
            return 0xFF9A6B3F; // helium
        }
        if (gas.oxygen() > 0.9) {
            return 0xFFF2F2EE; // oxygen
        }
        if (gas.oxygen() < 0.05 && gas.helium() < 0.05) {
            return 0xFF3A3D40; // nitrogen
        }
        if (gas.isAir()) {
            return 0xFFB8BDC0; // air
        }
        if (gas.helium() > 0.05) {
            return 0xFFC9A96A; // trimix
        }
        return 0xFFD8E878; // nitrox
    }
}
