package com.melnevex.environment.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.dive.Diving;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Capture shots of the environment's HUD: the plumb readout with instruments in both hands, and the dive kit. */
public final class EnvironmentCaptureShots {

    private EnvironmentCaptureShots() {}

    /**
     * Each shot puts a pair of instruments in the capturing player's hands before the frame is
     * taken.
     */
    public static void registerAll() {
        // Whole-screen shots: no screen opens, the HUD is what is captured.
        ScreenCapture.registerWhole("environment_plumb", p -> {
            // Barometer in the main hand and thermometer in the off hand, so both readouts show at
            // once.
            hold(p, new ItemStack(EnvironmentContent.BAROMETER.get()), new ItemStack(EnvironmentContent.THERMOMETER.get()));
            return null;
        });
        ScreenCapture.registerWhole("environment_altitude", p -> {
            hold(p, new ItemStack(EnvironmentContent.ALTIMETER.get()), new ItemStack(EnvironmentContent.DEPTH_GAUGE.get()));
            return null;
        });
        ScreenCapture.registerWhole("environment_dive_kit", p -> {
            hold(p, new ItemStack(Diving.DIVE_COMPUTER.get()), new ItemStack(Diving.HAND_PUMP.get()));
            return null;
        });
    }

    /**
     * Replaces both hand stacks outright; whatever was held before is neither kept nor restored
     * here.
     */
    private static void hold(Player player, ItemStack main, ItemStack off) {
        player.setItemInHand(InteractionHand.MAIN_HAND, main);
        player.setItemInHand(InteractionHand.OFF_HAND, off);
    }
}
