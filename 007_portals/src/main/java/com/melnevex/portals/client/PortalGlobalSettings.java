package com.melnevex.portals.client;

import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayDeque;

/**
 * A stack of saved global render settings, so nested render passes can each save their values on
 * entry and get the enclosing pass's values back on exit.
 */
public final class PortalGlobalSettings {

    public record Sample(
            int width,
            int height,
            double glintAlpha,
            long gameTime,
            float worldPartialTicks,
            int menuBlurRadius,
            Vec3d cameraPos,
            boolean rgss
    ) {
    }

    private final ArrayDeque<Sample> stack = new ArrayDeque<>();

    public void enter(Sample values) {
        stack.push(values);
    }

    /** Pops the top sample and returns the one below it, or null when none remains. */
    public Sample exit() {
        // Popping an empty stack is a no-op, so an unmatched exit returns null and does not throw.
        if (!stack.isEmpty()) {
            stack.pop();
        }
        return stack.peek();
    }

    public Sample active() {
        return stack.peek();
    }

    public int depth() {
        return stack.size();
    }

    public void reset() {
        stack.clear();
    }
}
