package com.melnevex.tech.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** What the ore and gas machine screens share: the blueprint's ports and draw, the status line and the power pane. */
public final class MachineScreens {

    /**
     * ARGB colours; a status given exactly one of these pulses.
     */
    private static final int RED = 0xFFFF4D4D, AMBER = 0xFFFFB319;

    private MachineScreens() {}

    /** A machine powered from the back, taking and giving items on its four sides, drawing {@code watts}. */
    public static UiBlueprint blueprint(double watts) {
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
                        UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .spec(Blueprints.label("draw"), UiUnits.watts(watts));
    }

    /** The status line; red and amber ones pulse. */
    public static UiStatus status(Component text, Component tip, int color) {
        // Pulses only when the colour is exactly RED or AMBER; any other colour stays steady.
        return new UiStatus(text, tip, color, color == RED || color == AMBER);
    }

    /** The power pane at {@code x}: the draw over the stored-energy bar, which flashes out of power. */
    public static void power(GuiGraphicsExtractor g, Font font, int x, int width, UiValue stored, int capacityJoules,
                             boolean noPower, boolean working, double watts) {
        float flash = noPower ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        // Capacity floored at 1 so a machine reporting zero capacity still hands the bar a
        // positive maximum.
        UiBar.draw(g, x + 4, 98, width - 8, 6, stored, Math.max(1, capacityJoules), 0xFF5FB8FF, false, flash,
                working, 0f, 0);
        // The draw label sits at y 86, just above the bar at y 98.
        Ui.text(g, font, UiUnits.watts(watts), x + 4, 86, 0xFFCDBFA5);
    }
}
