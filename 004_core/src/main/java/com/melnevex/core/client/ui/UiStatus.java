package com.melnevex.core.client.ui;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * What a machine is doing right now, as the chip at the top of a menu reads it: the label, the optional detail line a
 * tooltip opens onto, the colour, and whether it is waiting.
 */
public record UiStatus(Component text, @Nullable Component detail, int color, boolean pulse) {

    /**
     * The face this status wears, read from the colour and the pulse flag.
     */
    public UiEye.Mood mood() {
        // BAD equals CRIMSON, so both checks match the same colour.
        if (color == UiPalette.BAD || color == UiPalette.CRIMSON) {
            return UiEye.Mood.BLOCKED;
        }
        // Pulse is checked after the blocked colour, so a pulsing crimson status still shows as
        // blocked.
        if (pulse) {
            return UiEye.Mood.WAITING;
        }
        // Muted colours mean idle.
        if (color == UiPalette.TEXT_DIM
                || color == UiPalette.TEXT_FAINT
                || color == UiPalette.PORT_OFF
                || color == UiPalette.LINE_HI
                || color == UiPalette.STEEL) {
            return UiEye.Mood.AWAKE;
        }
        return UiEye.Mood.WORKING;
    }
}
